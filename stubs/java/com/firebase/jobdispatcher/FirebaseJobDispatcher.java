// Stand-in for the Firebase JobDispatcher (the job scheduler): its driver needs the Google Play
// services app, which is not on these machines. Only what SplashActivity.createJob and MyJobService
// name; nothing starts a job here.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Records the job under its tag, replacing an older one only when the job says so. */
    public void mustSchedule(Job job) {
        if (job.replaceCurrent || !driver.jobs.containsKey(job.tag)) driver.jobs.put(job.tag, job);
    }

    public void cancel(String tag) {
        driver.jobs.remove(tag);
    }

    public void cancelAll() {
        driver.jobs.clear();
    }
}

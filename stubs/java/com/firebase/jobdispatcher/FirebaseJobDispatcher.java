// Stand-in for the Firebase JobDispatcher: the job scheduler's driver needs the Google Play
// services app, which is not on these machines.
// Builds jobs and hands them to its driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int CANCEL_RESULT_SUCCESS = 0;

    /** Thrown by mustSchedule when the driver does not accept a job. */
    public static final class ScheduleFailedException extends RuntimeException {
        public ScheduleFailedException(String message) {
            super(message);
        }
    }

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        if (driver == null) throw new NullPointerException("driver");
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        return driver.schedule(job);
    }

    public void mustSchedule(Job job) {
        int result = schedule(job);
        if (result != SCHEDULE_RESULT_SUCCESS) throw new ScheduleFailedException("schedule failed with result " + result);
    }

    public int cancel(String tag) {
        return driver.cancel(tag);
    }

    public int cancelAll() {
        return driver.cancelAll();
    }
}

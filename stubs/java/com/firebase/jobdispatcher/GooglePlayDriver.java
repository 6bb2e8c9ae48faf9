// Stand-in for the Firebase JobDispatcher's GooglePlayDriver: the job scheduler's driver needs the
// Google Play services app, which is not on these machines.
// Records the scheduled jobs by tag; nothing ever starts them.
package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GooglePlayDriver implements Driver {
    private final Map<String, Job> jobs = new LinkedHashMap<>();

    public GooglePlayDriver(Context context) {
        if (context == null) throw new NullPointerException("context");
    }

    /** A job whose tag is already scheduled replaces it only when it says so. */
    @Override
    public synchronized int schedule(Job job) {
        if (job.shouldReplaceCurrent() || !jobs.containsKey(job.getTag())) jobs.put(job.getTag(), job);
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }

    @Override
    public synchronized int cancel(String tag) {
        jobs.remove(tag);
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    @Override
    public synchronized int cancelAll() {
        jobs.clear();
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    public synchronized List<Job> getScheduledJobs() {
        return new ArrayList<>(jobs.values());
    }
}

// Stand-in for the Firebase JobDispatcher (the job scheduler): its driver needs the Google Play
// services app, which is not on these machines. Only what SplashActivity.createJob and MyJobService
// name; nothing starts a job here.
package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the scheduled jobs by tag. */
public final class GooglePlayDriver {
    final Map<String, Job> jobs = new LinkedHashMap<>();

    public GooglePlayDriver(Context context) {
    }
}

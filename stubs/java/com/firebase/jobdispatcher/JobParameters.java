// Stand-in for the Firebase JobDispatcher (the job scheduler): its driver needs the Google Play
// services app, which is not on these machines. Only what SplashActivity.createJob and MyJobService
// name; nothing starts a job here.
package com.firebase.jobdispatcher;

/** What a JobService is told about the job it runs. */
public interface JobParameters {
}

// Stand-in for the Firebase JobDispatcher's Driver: the job scheduler's driver needs the Google
// Play services app, which is not on these machines.
// What a FirebaseJobDispatcher hands its jobs to.
package com.firebase.jobdispatcher;

public interface Driver {
    int schedule(Job job);

    int cancel(String tag);

    int cancelAll();
}

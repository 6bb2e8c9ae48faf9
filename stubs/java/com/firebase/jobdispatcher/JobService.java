// Stand-in for the Firebase JobDispatcher's JobService: the job scheduler's driver needs the Google
// Play services app, which is not on these machines.
// The service a job runs in; no scheduler starts one here.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    /** Starts the job; true when work goes on after this returns (then call jobFinished). */
    public abstract boolean onStartJob(JobParameters job);

    /** The job is being stopped early; true to have it run again. */
    public abstract boolean onStopJob(JobParameters job);

    /**
     * Tells the scheduler the job is done. There is no scheduler process to tell here, so this
     * stops the service.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    /** Only the scheduler binds to a job service, and none runs here. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

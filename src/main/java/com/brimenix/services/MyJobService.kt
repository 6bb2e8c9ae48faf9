package com.brimenix.services

import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService

/**
 * The job that SplashActivity.createJob would schedule. Nothing schedules it, so it does no work.
 */
class MyJobService : JobService() {

    // No work to do, so nothing is still running when this returns.
    override fun onStartJob(job: JobParameters): Boolean {
        return false
    }

    // Nothing runs, so the job needs no retry.
    override fun onStopJob(job: JobParameters): Boolean {
        return false
    }
}

// Stand-in for the Firebase JobDispatcher (the job scheduler): its driver needs the Google Play
// services app, which is not on these machines. Only what SplashActivity.createJob and MyJobService
// name; nothing starts a job here.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/** A job's settings, made by Job.Builder. */
public final class Job implements JobParameters {
    public Class<? extends JobService> service;
    public String tag;
    public boolean recurring;
    public int lifetime;
    public Trigger trigger;
    public boolean replaceCurrent;
    public RetryStrategy retryStrategy;
    public int[] constraints;
    public Bundle extras;

    public static final class Builder {
        private final Job job = new Job();

        public Builder setService(Class<? extends JobService> service) {
            job.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            job.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            job.recurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            job.lifetime = lifetime;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            job.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            job.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            job.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            job.constraints = constraints;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            job.extras = extras;
            return this;
        }

        public Job build() {
            return job;
        }
    }
}

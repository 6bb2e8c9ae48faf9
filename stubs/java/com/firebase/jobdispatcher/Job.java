// Stand-in for the Firebase JobDispatcher's Job: the job scheduler's driver needs the Google Play
// services app, which is not on these machines.
// A job's settings, made by Job.Builder.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job implements JobParameters {
    private final String service;
    private final String tag;
    private final boolean recurring;
    private final int lifetime;
    private final Trigger trigger;
    private final boolean replaceCurrent;
    private final RetryStrategy retryStrategy;
    private final int[] constraints;
    private final Bundle extras;

    private Job(Builder b) {
        service = b.service.getName();
        tag = b.tag;
        recurring = b.recurring;
        lifetime = b.lifetime;
        trigger = b.trigger;
        replaceCurrent = b.replaceCurrent;
        retryStrategy = b.retryStrategy;
        constraints = b.constraints.clone();
        extras = b.extras;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public int getLifetime() {
        return lifetime;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    public int[] getConstraints() {
        return constraints.clone();
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private Trigger trigger = Trigger.NOW;
        private boolean replaceCurrent;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private int[] constraints = new int[0];
        private Bundle extras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints == null ? new int[0] : constraints.clone();
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /** A job needs a service and a non-empty tag; a recurring one needs a window trigger. */
        public Job build() {
            if (service == null) throw new IllegalStateException("a job needs a service");
            if (tag == null || tag.isEmpty()) throw new IllegalStateException("a job needs a tag");
            if (recurring && trigger == Trigger.NOW) throw new IllegalStateException("a recurring job needs an execution window");
            return new Job(this);
        }
    }
}

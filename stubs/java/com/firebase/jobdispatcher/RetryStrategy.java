// Stand-in for the Firebase JobDispatcher's RetryStrategy: the job scheduler's driver needs the
// Google Play services app, which is not on these machines.
// How a failed job is tried again.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final int RETRY_POLICY_EXPONENTIAL = 1;

    /** Waits twice as long before each new try. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(RETRY_POLICY_EXPONENTIAL);

    private final int policy;

    private RetryStrategy(int policy) {
        this.policy = policy;
    }

    public int getPolicy() {
        return policy;
    }
}

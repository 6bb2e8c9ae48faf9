// Stand-in for the Firebase JobDispatcher's Lifetime: the job scheduler's driver needs the Google
// Play services app, which is not on these machines.
package com.firebase.jobdispatcher;

public final class Lifetime {
    /** The job is forgotten when the device restarts. */
    public static final int UNTIL_NEXT_BOOT = 1;
    /** The job survives a restart. */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}

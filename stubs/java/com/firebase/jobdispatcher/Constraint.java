// Stand-in for the Firebase JobDispatcher's Constraint: the job scheduler's driver needs the Google
// Play services app, which is not on these machines.
package com.firebase.jobdispatcher;

public final class Constraint {
    /** Run only while some network is connected. */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}

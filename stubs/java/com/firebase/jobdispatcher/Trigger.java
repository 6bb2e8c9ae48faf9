// Stand-in for the Firebase JobDispatcher's Trigger: the job scheduler's driver needs the Google
// Play services app, which is not on these machines.
// When a job may run: now, or within a window of seconds from when it is scheduled.
package com.firebase.jobdispatcher;

public final class Trigger {
    public static final Trigger NOW = new Trigger(0, 0);

    private final int windowStart;
    private final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /** Between windowStart and windowEnd seconds from now. */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0) throw new IllegalArgumentException("window start can't be less than 0");
        if (windowEnd < windowStart) throw new IllegalArgumentException("window end can't be less than window start");
        return new Trigger(windowStart, windowEnd);
    }

    public int getWindowStart() {
        return windowStart;
    }

    public int getWindowEnd() {
        return windowEnd;
    }
}

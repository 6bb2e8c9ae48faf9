// Stand-in for Fabric: the Fabric crash-reporting service is not reachable from these machines.
// Keeps the kits it was started with; sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Fabric {
    private static Fabric instance;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    /** Starts Fabric with these kits (a later call, as from a new Application, starts it anew). */
    public static synchronized Fabric with(Context context, Kit... kits) {
        instance = new Fabric(context.getApplicationContext(), new ArrayList<>(Arrays.asList(kits)));
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public Context getContext() {
        return context;
    }

    public List<Kit> getKits() {
        return new ArrayList<>(kits);
    }
}

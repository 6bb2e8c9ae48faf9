// Stand-in for Fabric: the Fabric crash-reporting service is not reachable from these machines.
// Starting it with its kits sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}

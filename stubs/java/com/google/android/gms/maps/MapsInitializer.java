// Stand-in for Google Maps' MapsInitializer: Google's map library and the Google Play services app
// are not on these machines; the stand-in map needs no set-up, so this always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) throw new NullPointerException("context");
        return ConnectionResult.SUCCESS;
    }
}

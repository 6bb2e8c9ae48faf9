// Stand-in for Google Play services' Places: the Places API needs the Google Play services app,
// which is not on these machines. The app only creates the clients and never queries them.
package com.google.android.gms.location.places;

import android.content.Context;

public final class Places {
    private Places() {
    }

    /** options: the real call's Places options; the app passes null and none are used. */
    public static GeoDataClient getGeoDataClient(Context context, Object options) {
        return new GeoDataClient(context);
    }

    /** options: the real call's Places options; the app passes null and none are used. */
    public static PlaceDetectionClient getPlaceDetectionClient(Context context, Object options) {
        return new PlaceDetectionClient(context);
    }
}

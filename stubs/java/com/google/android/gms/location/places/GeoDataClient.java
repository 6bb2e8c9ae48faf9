// Stand-in for Google Play services' GeoDataClient: the Places API needs the Google Play services
// app, which is not on these machines. An empty holder; the app only creates it.
package com.google.android.gms.location.places;

import android.content.Context;

public class GeoDataClient {
    GeoDataClient(Context context) {
        if (context == null) throw new NullPointerException("context");
    }
}

// Stand-in for Google Maps' CameraUpdateFactory: Google's map library and the Google Play services
// app are not on these machines.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Moves the camera to latLng, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        if (latLng == null) throw new NullPointerException("latLng");
        return new CameraUpdate(latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) throw new NullPointerException("latLng");
        return new CameraUpdate(latLng, zoom);
    }
}

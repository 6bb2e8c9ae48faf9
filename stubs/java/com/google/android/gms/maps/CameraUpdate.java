// Stand-in for Google Maps' CameraUpdate: Google's map library and the Google Play services app are
// not on these machines. A camera move: a new target and, if given, a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public LatLng getTarget() {
        return target;
    }

    /** NaN when the move keeps the current zoom. */
    public float getZoom() {
        return zoom;
    }
}

// Stand-in for Google Maps' BitmapDescriptorFactory: Google's map library and the Google Play
// services app are not on these machines.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) throw new NullPointerException("image");
        return new BitmapDescriptor(image, Float.NaN);
    }

    /** The default pin in the given hue, 0 (inclusive) to 360 (exclusive). */
    public static BitmapDescriptor defaultMarker(float hue) {
        if (!(hue >= 0.0f && hue < 360.0f)) throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
        return new BitmapDescriptor(null, hue);
    }
}

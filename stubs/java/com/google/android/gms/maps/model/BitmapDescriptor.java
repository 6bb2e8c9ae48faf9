// Stand-in for Google Maps' BitmapDescriptor: Google's map library and the Google Play services
// app are not on these machines. Holds the marker image: a bitmap, or the hue of the default pin.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The image, or null for a default pin. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The default pin's hue, or NaN for a bitmap. */
    public float getHue() {
        return hue;
    }
}

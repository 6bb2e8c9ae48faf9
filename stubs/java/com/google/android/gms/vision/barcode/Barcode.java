// Stand-in for Google Play services' vision Barcode: the barcode detector needs the Google Play
// services app and a camera, which these machines lack. A barcode that was read.
package com.google.android.gms.vision.barcode;

public class Barcode {
    /** As a format filter: every format. */
    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode() {
    }

    public Barcode(int format, String rawValue, String displayValue) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }
}

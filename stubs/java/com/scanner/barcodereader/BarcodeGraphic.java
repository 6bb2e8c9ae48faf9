// Stand-in for the camera barcode scanner library's BarcodeGraphic: the camera is a device these
// machines lack. One barcode found in a frame.
package com.scanner.barcodereader;

import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeGraphic {
    private final Barcode barcode;

    public BarcodeGraphic(Barcode barcode) {
        this.barcode = barcode;
    }

    public Barcode getBarcode() {
        return barcode;
    }
}

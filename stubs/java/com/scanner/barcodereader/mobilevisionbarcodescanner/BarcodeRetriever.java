// Stand-in for the camera barcode scanner library's BarcodeRetriever: the camera is a device these
// machines lack. What a BarcodeCapture tells its host.
package com.scanner.barcodereader.mobilevisionbarcodescanner;

import android.util.SparseArray;

import com.google.android.gms.vision.barcode.Barcode;
import com.scanner.barcodereader.BarcodeGraphic;

import java.util.List;

public interface BarcodeRetriever {
    void onRetrieved(Barcode barcode);

    void onRetrievedMultiple(Barcode closetToClick, List<BarcodeGraphic> barcode);

    void onBitmapScanned(SparseArray<Barcode> sparseArray);

    void onRetrievedFailed(String reason);

    void onPermissionRequestDenied();
}

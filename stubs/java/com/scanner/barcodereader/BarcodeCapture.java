// Stand-in for the camera barcode scanner library's BarcodeCapture fragment: the camera is a device
// these machines lack. Shows an empty preview; deliver(...) plays the camera's part and hands a read
// barcode to the retriever while the fragment is resumed and scanning.
package com.scanner.barcodereader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.vision.barcode.Barcode;
import com.scanner.barcodereader.mobilevisionbarcodescanner.BarcodeRetriever;

import java.util.Collections;

public class BarcodeCapture extends Fragment {
    private BarcodeRetriever retriever;
    private boolean scanning = true;
    private boolean showDrawRect;
    private boolean supportMultipleScan;
    private boolean touchAsCallback;
    private boolean autoFocus = true;
    private boolean showFlash;
    private boolean shouldShowText;
    private int barcodeFormat = Barcode.ALL_FORMATS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext()); // where the camera preview would be
    }

    public void setRetrieval(BarcodeRetriever retriever) {
        this.retriever = retriever;
    }

    public BarcodeCapture setShowDrawRect(boolean showDrawRect) {
        this.showDrawRect = showDrawRect;
        return this;
    }

    public BarcodeCapture setSupportMultipleScan(boolean supportMultipleScan) {
        this.supportMultipleScan = supportMultipleScan;
        return this;
    }

    public BarcodeCapture setTouchAsCallback(boolean touchAsCallback) {
        this.touchAsCallback = touchAsCallback;
        return this;
    }

    public BarcodeCapture shouldAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        return this;
    }

    public BarcodeCapture setShowFlash(boolean showFlash) {
        this.showFlash = showFlash;
        return this;
    }

    /** A bit mask of Barcode formats to read; ALL_FORMATS (0) reads every format. */
    public BarcodeCapture setBarcodeFormat(int barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
        return this;
    }

    public BarcodeCapture setShouldShowText(boolean shouldShowText) {
        this.shouldShowText = shouldShowText;
        return this;
    }

    public boolean isShowFlash() {
        return showFlash;
    }

    /** Restarts the camera with the current settings; scanning starts again. */
    public void refresh(boolean restartCamera) {
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * What the camera does when it reads a barcode: while resumed and scanning, a barcode of an
     * accepted format goes to the retriever (with multiple scan on, as a list of one). Returns
     * whether it was delivered.
     */
    public boolean deliver(Barcode barcode) {
        if (retriever == null || !scanning || !isResumed()) return false;
        if (barcodeFormat != Barcode.ALL_FORMATS && (barcodeFormat & barcode.format) == 0) return false;
        if (supportMultipleScan) {
            retriever.onRetrievedMultiple(barcode, Collections.singletonList(new BarcodeGraphic(barcode)));
        } else {
            retriever.onRetrieved(barcode);
        }
        return true;
    }
}

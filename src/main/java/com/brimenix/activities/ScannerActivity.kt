/*
 * Hosts a barcode-capture fragment, takes the first non-empty barcode it reports and hands it back
 * to the launching activity as a result. On creation the activity reads inventoryId and
 * inventoryName from the launching intent and registers itself as the fragment's BarcodeRetriever.
 * It also wires the stop, refresh and flash buttons. When a barcode arrives, scanning stops and
 * the activity finishes on the UI thread, with RESULT_OK carrying the barcode and inventory
 * values, or with RESULT_CANCELED when TableOrders.orderId is empty. The multi-scan, failure and
 * permission callbacks have empty bodies, and bitmap scans are only logged.
 */
package com.brimenix.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.View
import com.brimenix.R
import com.brimenix.dbutils.DbHelper
import com.brimenix.dbutils.TableOrders
import com.brimenix.utils.views.AppTextView
import com.google.android.gms.vision.barcode.Barcode
import com.scanner.barcodereader.BarcodeCapture
import com.scanner.barcodereader.BarcodeGraphic
import com.scanner.barcodereader.mobilevisionbarcodescanner.BarcodeRetriever

class ScannerActivity : BaseActivity(), BarcodeRetriever {

    internal lateinit var barcodeCapture: BarcodeCapture
    internal lateinit var flash: AppTextView

    var rootView: View? = null
    var dbHelper: DbHelper? = null

    /**
     * Both are copied from the launching intent's extras and returned unchanged in the result;
     * they stay null when the intent has no extras.
     */
    private var inventoryId: String? = null
    private var inventoryName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        rootView = window.decorView.rootView
        initComponents()
    }

    private fun initComponents(){
        dbHelper = DbHelper(this)

        getBundleData()

        barcodeCapture = supportFragmentManager.findFragmentById(R.id.barcode) as BarcodeCapture
        // Registers this activity as the BarcodeRetriever, so the callbacks below are where scan
        // results arrive.
        barcodeCapture.setRetrieval(this)

        flash = findViewById(R.id.on_flash) as AppTextView

        findViewById<View>(R.id.stop).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                barcodeCapture.stopScanning()
            }
        })

        // Both the refresh and flash handlers pass !flash.isSelected to setShowFlash, so this
        // selection state is what the flash option is derived from; starting unselected gives
        // setShowFlash(true) on the first refresh.
        flash.isSelected = false

        findViewById<View>(R.id.refresh).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (barcodeCapture != null) {
                    barcodeCapture.setShowDrawRect(true)
                        .setSupportMultipleScan(false)
                        .setTouchAsCallback(true)
                        .shouldAutoFocus(true)
                        .setShowFlash(!flash.isSelected)
                        .setBarcodeFormat(0)
                        .setShouldShowText(false)

                    barcodeCapture.refresh(true)
                }
            }
        })

        flash.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The selection is toggled before the configuration is rebuilt, so setShowFlash
                // reads the new state. For example, one tap makes isSelected true, so
                // setShowFlash(false) is applied by refresh(true).
                flash.isSelected = !flash.isSelected
                barcodeCapture.setShowDrawRect(true)
                    .setSupportMultipleScan(false)
                    .setTouchAsCallback(true)
                    .shouldAutoFocus(true)
                    .setShowFlash(!flash.isSelected)
                    .setBarcodeFormat(0)
                    .setShouldShowText(false)

                barcodeCapture.refresh(true)
            }
        })
    }

    private fun getBundleData(){
        val intent = intent
        if(intent.extras != null) {
            inventoryId = intent.extras!!.getString("inventoryId")
            inventoryName = intent.extras!!.getString("inventoryName")
        }
    }

    override fun onRetrieved(barcode: Barcode) {
        // A barcode with an empty displayValue is ignored, and scanning carries on.
        if (!TextUtils.isEmpty(barcode.displayValue)) {
            Log.d("onRetrieved ", "Barcode read: " + barcode.displayValue)
            barcodeCapture.stopScanning()
            // The rest of the handling is posted to the UI thread, so setResult and finish run
            // there.
            runOnUiThread(object : Runnable {
                override fun run() {
                    val orderId = TableOrders.orderId!!
                    // An empty orderId cancels the scan and discards the scanned value. Otherwise
                    // the caller receives the extras "barcode", "inventoryName" and "inventoryId".
                    if(TextUtils.isEmpty(orderId)){
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    } else {
                        try {
                            barcodeCapture.stopScanning()
                            var result = Intent()
                            result.putExtra("barcode", barcode.displayValue)
                            result.putExtra("inventoryName", inventoryName)
                            result.putExtra("inventoryId", inventoryId)

                            setResult(Activity.RESULT_OK, result)
                            finish()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            })
        }
    }

    override fun onRetrievedMultiple(closetToClick: Barcode, barcode: List<BarcodeGraphic>) {

    }

    override fun onBitmapScanned(sparseArray: SparseArray<Barcode>) {
        // Each barcode in the array is logged at error level; nothing is returned to the caller.
        for (i in 0 until sparseArray.size()) {
            val barcode = sparseArray.valueAt(i)
            Log.e("onBitmapScanned value", barcode.displayValue)
        }
    }

    override fun onRetrievedFailed(reason: String) {

    }

    override fun onPermissionRequestDenied() {

    }
}

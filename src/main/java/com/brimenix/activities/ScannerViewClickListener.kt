/*
 * Handles the scanner dialog buttons for one inventory item: rescan reopens the scanner fragment,
 * and both submit buttons send a non-empty barcode to the activity's scan request.
 */
package com.brimenix.activities

import android.text.TextUtils
import android.view.View
import com.brimenix.R

class ScannerViewClickListener(
    private val dialogClickListener: ScannerDialogClickListener,
    private var barcode: String,
    private val inventoryId: String,
    private val invName: String
) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        when (view!!.id) {

            R.id.txtReScan -> {
                dialogClickListener.activity.openScannerFragment(inventoryId, invName)
            }

            R.id.txtSubmit -> {
                // The barcode is the constructor value, empty as passed in, until txtSubmitCode
                // sets it, so this does nothing before then.
                if (!TextUtils.isEmpty(barcode))
                    dialogClickListener.activity.requestForScanBarcodeForInventory(barcode, inventoryId)
            }

            R.id.txtSubmitCode -> {
                // The view's tag must be a String; it replaces the stored barcode, so a later
                // txtSubmit reuses it.
                barcode = view.tag as String
                if (!TextUtils.isEmpty(barcode))
                    dialogClickListener.activity.requestForScanBarcodeForInventory(barcode, inventoryId)
            }
        }
    }
}

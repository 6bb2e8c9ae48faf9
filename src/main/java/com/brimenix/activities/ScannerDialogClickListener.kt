/*
 * Dialog button listener that opens the scanner dialog for the inventory at the given position,
 * with an empty barcode.
 */
package com.brimenix.activities

import android.content.DialogInterface
import com.brimenix.utils.PopUtils

class ScannerDialogClickListener(val activity : OrderDetailActivity, val position : Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which : Int) {
        var barcode = ""
        // Name and id of that inventory are passed on to ScannerViewClickListener.
        val invName = activity.orderDetailsModel!!.orderInventoriesArrayList!!.get(position).inventoryTypeName!!
        val inventoryId = activity.orderDetailsModel!!.orderInventoriesArrayList!!.get(position).inventoryId!!
        PopUtils.scannerDialog(activity, barcode, ScannerViewClickListener(this, barcode, inventoryId, invName), true).show()
    }

}

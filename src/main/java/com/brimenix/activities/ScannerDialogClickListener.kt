package com.brimenix.activities

import android.content.DialogInterface
import com.brimenix.utils.PopUtils

class ScannerDialogClickListener(val activity : OrderDetailActivity, val position : Int) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i : Int) {
        var barcode = ""
        val invName = activity.orderDetailsModel!!.orderInventoriesArrayList!!.get(position).inventoryTypeName!!
        // reads the first letter, if the inventory type name has one
        invName.getOrNull(0)
        val inventoryId = activity.orderDetailsModel!!.orderInventoriesArrayList!!.get(position).inventoryId!!
        PopUtils.scannerDialog(activity, barcode, ScannerViewClickListener(this, barcode, inventoryId, invName), true).show()
    }

}

/*
 * Shows a list of OrderInventories as rows with each inventory's type name and barcode, and passes
 * taps back to a caller-supplied IClickListener along with the row position. The optional Dialog
 * taken by the three-argument constructor links the list to a picker. After a tap is reported,
 * that dialog is dismissed if it is still showing.
 */
package com.brimenix.adapters

import android.annotation.SuppressLint
import android.app.Dialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.brimenix.R
import com.brimenix.listeners.IClickListener
import com.brimenix.models.OrderInventories
import com.brimenix.utils.views.AppTextView

class InventoriesAdapter : RecyclerView.Adapter<InventoriesAdapter.IssueViewHolder> {
    /**
     * Both constructors assign this, so it is non-null by the time getItemCount or
     * onBindViewHolder run.
     */
    private var options: ArrayList<OrderInventories>? = null
    private var iClickListener: IClickListener? = null
    /**
     * Stays null with the two-argument constructor, so taps are then reported but nothing is
     * dismissed.
     */
    private var alertDialog: Dialog? = null

    constructor(
        options: ArrayList<OrderInventories>,
        iClickListener: IClickListener,
        alertDialog: Dialog
    ) : super() {
        this.options = options
        this.iClickListener = iClickListener
        this.alertDialog = alertDialog
    }

    constructor(options: ArrayList<OrderInventories>, iClickListener: IClickListener) : super() {
        this.options = options
        this.iClickListener = iClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_inventory, null)
        return IssueViewHolder(view)
    }

    /**
     * Each listener below captures this bind-time position and reports it. The annotation silences
     * the lint check on using the parameter that way.
     */
    override fun onBindViewHolder(holder: IssueViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // get throws for a position outside the list. The result is null only if options is null.
        val data = options?.get(position)
        holder.txtInventoryName.text = data?.inventoryTypeName
        holder.txtInventoryBarcode.text = data?.barcode

        // Each click reports the position and closes the hosting dialog if it is open
        holder.txtInventoryName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (iClickListener != null) {
                    iClickListener!!.onClick(view, position)
                    if (alertDialog != null && alertDialog!!.isShowing()) {
                        alertDialog?.dismiss()
                    }
                }
            }
        })

        // Uses the same report-then-dismiss steps as the name label, so a tap on either text or on
        // the row body behaves the same.
        holder.txtInventoryBarcode.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (iClickListener != null) {
                    iClickListener!!.onClick(view, position)
                    if (alertDialog != null && alertDialog!!.isShowing()) {
                        alertDialog?.dismiss()
                    }
                }
            }
        })

        holder.relBody.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (iClickListener != null) {
                    iClickListener!!.onClick(view, position)
                    if (alertDialog != null && alertDialog!!.isShowing()) {
                        alertDialog?.dismiss()
                    }
                }
            }
        })

    }

    override fun getItemCount(): Int {
        // The force-unwrap relies on both constructors having set options.
        return options!!.size
    }

    /**
     * Looks up the three views once per holder, so binding only sets text and listeners.
     */
    class IssueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtInventoryName: AppTextView = itemView.findViewById(R.id.txtInventoryName)
        val txtInventoryBarcode: AppTextView = itemView.findViewById(R.id.txtInventoryBarcode)
        val relBody: RelativeLayout = itemView.findViewById(R.id.relBody)
    }
}

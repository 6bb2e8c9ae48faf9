/*
 * Binds a list of orders to card views in a RecyclerView and passes taps on a card back to one
 * listener. onCreateViewHolder inflates an order card, and ItemViewHolder looks up its views once.
 * onBindViewHolder then fills the card from the order at that position: customer name, collection
 * address, date and slot, statuses, order number and inventory names. It also wires the card and
 * its two icons to the listener. Every read goes through the list passed to the constructor.
 */
package com.brimenix.adapters

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.brimenix.R
import com.brimenix.listeners.IClickListener
import com.brimenix.models.OrderModel
import com.brimenix.utils.views.AppTextView

import java.util.ArrayList

class OrdersHistoryAdapterNormal(
    private val context: Context,
    itemsData: ArrayList<OrderModel>,
    iClickListener: IClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the caller's list itself, not a copy. Only the constructor sets it, so the `!!` reads
     * elsewhere depend on it not being null.
     */
    private var ordersArrayList: ArrayList<OrderModel>? = itemsData
    private var iClickListener: IClickListener? = null
    private var errorMsg: String? = null

    init {

        this.iClickListener = iClickListener
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // The parent is passed for layout params only. attachToRoot is false because RecyclerView
        // adds the view itself.
        val v =
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_orders, viewGroup, false)
        return ItemViewHolder(v)
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val model = ordersArrayList!![position]
        viewHolder as ItemViewHolder

        if (!TextUtils.isEmpty(model.orderId)) {
            // The fallback is written into the model. Later binds, and callers of getItem, see the
            // invoice address as the collection address.
            if (model.sampleCollectionAddress == null) {
                model.sampleCollectionAddress = model.invoiceAddress
            }
            // Missing parts are left out, so a missing customer or address shows no "null".
            viewHolder.txtName.text =
                listOfNotNull(model.customerObject?.firstName, model.customerObject?.lastName).joinToString(" ")
            viewHolder.txtAddress1.text = model.sampleCollectionAddress?.address1
            viewHolder.txtAddress2.text = model.sampleCollectionAddress?.address2
            // City and zip are joined with ", ". For example, city "Springfield" with a null zip
            // gives "Springfield", and both null give an empty string.
            viewHolder.txtAddress3.text =
                listOfNotNull(model.sampleCollectionAddress?.city, model.sampleCollectionAddress?.zipCode).joinToString(", ")
            viewHolder.txtAddress4.text =
                listOfNotNull(model.sampleCollectionAddress?.state, model.sampleCollectionAddress?.country).joinToString(", ")
            // A null or empty date is shown as an empty string rather than left over from an
            // earlier bind.
            if (!TextUtils.isEmpty(model.sampleCollectionFromTime)) {
                viewHolder.txtSampleCollectionDate.text = model.sampleCollectionFromTime
            } else viewHolder.txtSampleCollectionDate.text = ""
            // The slot is shown only when a collection date is present too. Otherwise both text
            // views are cleared, so a recycled card shows nothing of the order bound before.
            if ((!TextUtils.isEmpty(model.sampleCollectionFromTime)) && (!TextUtils.isEmpty(model.timeSlot))) {
                viewHolder.txtSampleCollectionTime.text = model.timeSlot
            } else viewHolder.txtSampleCollectionTime.text = ""
            viewHolder.txtOrderBackendStatus.text = model.orderBackendStatus
            viewHolder.txtPaymentStatus.text = model.paymentStatus
            // The value is put into the label by a string template each bind.
            viewHolder.txtOrderNumber.text = "Order No: ${model.orderNumber}"
            // A null inventory list hides the inventory view, and a null name is left out.
            try {
                // Names are joined with line breaks, one per line. For example, names "A", null
                // and "B" give "A\nB".
                var invText = ""
                // An empty list takes the same path as a null one: the view is hidden and its text
                // set to "".
                if (!model.orderInventoriesArrayList.isNullOrEmpty()) {
                    viewHolder.txtInventory.visibility = View.VISIBLE
                    for (name in model.orderInventoriesArrayList!!.mapNotNull { it.inventoryTypeName }) {
                        if (TextUtils.isEmpty(invText))
                            invText = name
                        else
                            invText += "\n$name"
                    }
                } else
                    viewHolder.txtInventory.visibility = View.GONE
                // If anything in this block throws, the exception is swallowed, so the inventory
                // text may keep what it showed before.
                viewHolder.txtInventory.text = invText
            } catch (ignored: Exception) {
            }
        } else {
            // An order without an id shows an empty card, not the order the card showed before.
            for (text in listOf(viewHolder.txtName, viewHolder.txtAddress1, viewHolder.txtAddress2, viewHolder.txtAddress3, viewHolder.txtAddress4,
                    viewHolder.txtSampleCollectionDate, viewHolder.txtSampleCollectionTime, viewHolder.txtOrderBackendStatus,
                    viewHolder.txtPaymentStatus, viewHolder.txtOrderNumber, viewHolder.txtInventory)) text.text = ""
        }
        // The position is captured when the card is bound, so a tap reports the index from the
        // most recent bind.
        viewHolder.cardOrderBody.setOnClickListener {
            if (iClickListener != null)
                iClickListener?.onClick(it, position)
        }

        // All three views call the same onClick, so the listener tells them apart by the view it
        // is given.
        viewHolder.imgNavigate.setOnClickListener {
            if (iClickListener != null)
                iClickListener?.onClick(it, position)
        }
        viewHolder.imgCall.setOnClickListener {
            if (iClickListener != null)
                iClickListener?.onClick(it, position)
        }

        viewHolder.cardOrderBody.setOnLongClickListener {
            if (iClickListener != null)
                iClickListener?.onLongClick(it, position)

            // Returning true consumes the long press, so no click follows on release.
            true
        }
    }


    override fun getItemCount(): Int {
        // Counts the list at call time, so items added to the caller's list are counted on the
        // next call.
        return ordersArrayList!!.size
    }

    fun getItem(position: Int): OrderModel {
        // Returns the stored model itself. An index outside the list throws
        // IndexOutOfBoundsException.
        return ordersArrayList!![position]
    }

    /**
     * Caches the card's child views so that binding does not search the view tree each time.
     */
    class ItemViewHolder(itemLayoutView: View) :
        RecyclerView.ViewHolder(itemLayoutView) {
        var txtName: AppTextView
        var txtAddress1: AppTextView
        var txtAddress2: AppTextView
        var txtAddress3: AppTextView
        var txtAddress4: AppTextView
        var txtDateTime: AppTextView
        var txtPaymentStatus: AppTextView
        var txtOrderStatus: AppTextView
        var txtOrderBackendStatus: AppTextView
        var txtInventory: AppTextView
        var txtSampleCollectionTime: AppTextView
        var txtSampleCollectionDate: AppTextView
        var imgNavigate: ImageView
        var imgCall: ImageView
        var cardOrderBody: CardView
        var linOrderDetailsTags: LinearLayout
        var txtOrderNumber: AppTextView

        /**
         * The type of each findViewById is inferred from the field it is assigned to. A view of
         * another type under that id throws a ClassCastException here.
         */
        init {
            txtName = itemLayoutView.findViewById(R.id.txtName)
            txtAddress1 = itemLayoutView.findViewById(R.id.txtAddress1)
            txtAddress2 = itemLayoutView.findViewById(R.id.txtAddress2)
            txtAddress3 = itemLayoutView.findViewById(R.id.txtAddress3)
            txtAddress4 = itemLayoutView.findViewById(R.id.txtAddress4)
            txtDateTime = itemLayoutView.findViewById(R.id.txtDateTime)
            txtPaymentStatus = itemLayoutView.findViewById(R.id.txtPaymentStatus)
            txtOrderStatus = itemLayoutView.findViewById(R.id.txtOrderStatus)
            txtOrderBackendStatus = itemLayoutView.findViewById(R.id.txtOrderBackendStatus)
            txtInventory = itemLayoutView.findViewById(R.id.txtInventory)
            txtSampleCollectionTime = itemLayoutView.findViewById(R.id.txtSampleCollectionTime)
            txtSampleCollectionDate = itemLayoutView.findViewById(R.id.txtSampleCollectionDate)

            imgNavigate = itemLayoutView.findViewById(R.id.imgNavigate)
            imgCall = itemLayoutView.findViewById(R.id.imgCall)
            cardOrderBody = itemLayoutView.findViewById(R.id.cardOrderBody)
            linOrderDetailsTags = itemLayoutView.findViewById(R.id.linOrderDetailsTags)
            txtOrderNumber = itemLayoutView.findViewById(R.id.txtOrderNumber)
        }
    }


}

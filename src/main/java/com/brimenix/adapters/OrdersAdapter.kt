/*
 * Binds a list of order records to card rows in a RecyclerView, one row per list entry.
 * onCreateViewHolder inflates the row layout, and the ViewHolder looks up its child views once, so
 * each onBindViewHolder call only sets texts, visibility and listeners on views already found.
 * Every bind also forwards clicks on the card, the navigate image and the call image, and long
 * presses on the card, to the shared IClickListener together with the row position. The adapter
 * keeps a reference to the list it was given rather than a copy, so getItemCount follows that
 * list's size.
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
import com.brimenix.models.OrderInventories
import com.brimenix.models.OrderModel
import com.brimenix.utils.views.AppTextView

import java.util.ArrayList

/**
 * A null iClickListener makes every tap on a row do nothing, while long presses are still
 * consumed.
 */
class OrdersAdapter(private val context: Context, private val itemsData: ArrayList<OrderModel>,private val iClickListener: IClickListener?) : RecyclerView.Adapter<OrdersAdapter.ViewHolder>() {

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing parent with attachToRoot false gives the row layout params from the
        // RecyclerView, which attaches the view itself later.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_orders, parent, false)
        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // position indexes itemsData directly, so it must stay below getItemCount for the list as
        // it is now.
        val model = itemsData[position]
        // A row with an empty orderId gets its texts cleared, so it shows nothing of the order
        // the recycled holder showed before, but still gets click listeners.
        if(!TextUtils.isEmpty(model.orderId)){
            if(model.sampleCollectionAddress==null){
                // The fallback is written into the model itself, so later binds of the same entry,
                // and any other code holding it, see the invoice address as the collection
                // address.
                model.sampleCollectionAddress = model.invoiceAddress
            }
            // listOfNotNull drops missing name parts, so first name "Ann" with a null last name
            // shows "Ann", and a null customerObject shows an empty name.
            viewHolder.txtName.setText(listOfNotNull(model.customerObject?.firstName, model.customerObject?.lastName).joinToString(" "))
            // TextUtils.isEmpty is true for both null and "", and each branch sets visibility
            // explicitly because a recycled holder keeps whatever the previous order left.
            if(TextUtils.isEmpty(model.customerObject?.age)){
                viewHolder.txtAge.visibility = View.GONE
            }else{
                viewHolder.txtAge.visibility = View.VISIBLE
                viewHolder.txtAge.setText("Age: " + model.customerObject?.age)
            }
            if(TextUtils.isEmpty(model.customerObject?.gender)){
                viewHolder.txtGender.visibility = View.GONE
            }else{
                viewHolder.txtGender.visibility = View.VISIBLE
                viewHolder.txtGender.setText("Gender: " + model.customerObject?.gender)
            }
            if(TextUtils.isEmpty(model.customerObject?.email)){
                viewHolder.txtEmail.visibility = View.GONE
            }else{
                viewHolder.txtEmail.visibility = View.VISIBLE
                viewHolder.txtEmail.setText("Email: " + model.customerObject?.email)
            }
            viewHolder.txtAddress1.setText(model.sampleCollectionAddress?.address1)
            viewHolder.txtAddress2.setText(model.sampleCollectionAddress?.address2)
            viewHolder.txtAddress3.setText(model.sampleCollectionAddress?.city + ", " + model.sampleCollectionAddress?.zipCode)
            viewHolder.txtAddress4.setText(model.sampleCollectionAddress?.state + ", " + model.sampleCollectionAddress?.country)
            // Both branches set visibility and text, so a holder reused from an insured order does
            // not keep its insurance line.
            if (model.isInsured!!) {
                viewHolder.txtInsurance.visibility = View.VISIBLE
                viewHolder.txtInsurance.setText("${model.insuredBy}")
            } else {
                viewHolder.txtInsurance.visibility = View.GONE
                viewHolder.txtInsurance.setText("")
            }
            // When the time is empty, the date and time views are cleared, so a recycled row
            // shows nothing of the holder's previous binding.
            if (!TextUtils.isEmpty(model.sampleCollectionFromTime)) {
                viewHolder.txtSampleCollectionDate.setText(model.sampleCollectionFromTime)
            } else viewHolder.txtSampleCollectionDate.setText("")
            // The time slot shows only when a from-time is also present, so timeSlot "10-11" with
            // an empty from-time leaves the time view blank.
            if (!TextUtils.isEmpty(model.sampleCollectionFromTime) && !TextUtils.isEmpty(model.timeSlot)) {
                viewHolder.txtSampleCollectionTime.setText(model.timeSlot)
            } else viewHolder.txtSampleCollectionTime.setText("")
            viewHolder.txtOrderBackendStatus.setText(model.orderBackendStatus)
            viewHolder.txtPaymentStatus.setText(model.paymentStatus)
            // The string template inserts the order number as-is after the prefix.
            viewHolder.txtOrderNumber.setText("Order No: ${model.orderNumber}")
            // A null list hides txtInventory, and a null name is left out.
            try {
                var inventories: String = ""
                if (!model.orderInventoriesArrayList.isNullOrEmpty()) {
                    viewHolder.txtInventory.visibility = View.VISIBLE
                    // Null names are dropped before joining with newlines, so "Blood", null,
                    // "Urine" gives "Blood\nUrine"; an empty first name is replaced by the next
                    // one rather than leaving a leading blank line.
                    for (name in model.orderInventoriesArrayList!!.mapNotNull { it.inventoryTypeName }) {
                        if (TextUtils.isEmpty(inventories)) {
                            inventories = name
                        } else {
                            inventories = inventories + "\n" + name
                        }
                    }
                } else {
                    // The view is hidden here, and the empty string set below still clears text
                    // left by an earlier binding.
                    viewHolder.txtInventory.visibility = View.GONE
                }
                viewHolder.txtInventory.setText(inventories)
            } catch (e: Exception) {
            }

        } else {
            // Only the texts are cleared; each view keeps the visibility the holder's previous
            // binding gave it.
            for (text in listOf(viewHolder.txtName, viewHolder.txtAge, viewHolder.txtGender, viewHolder.txtEmail, viewHolder.txtAddress1,
                    viewHolder.txtAddress2, viewHolder.txtAddress3, viewHolder.txtAddress4, viewHolder.txtInsurance,
                    viewHolder.txtSampleCollectionDate, viewHolder.txtSampleCollectionTime, viewHolder.txtOrderBackendStatus,
                    viewHolder.txtPaymentStatus, viewHolder.txtOrderNumber, viewHolder.txtInventory)) text.text = ""
        }


        // Listeners are set again on every bind, so each one captures the position of the current
        // binding, not that of an earlier order.
        viewHolder.cardOrderBody.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (iClickListener != null)
                    iClickListener?.onClick(v,position)
            }

        })
        // The same listener receives clicks from the card, navigate and call views, and the view
        // passed in is what tells them apart.
        viewHolder.imgNavigate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (iClickListener != null)
                    iClickListener?.onClick(v,position)
            }

        })
        viewHolder.imgCall.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (iClickListener != null) {
                    iClickListener?.onClick(v, position)
                }
            }

        })
        // Long presses are reported only for the card body, not for the two images.
        viewHolder.cardOrderBody.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (iClickListener != null) {
                    iClickListener?.onLongClick(v, position)
                }
                // Returning true consumes the long press, so no click follows on release.
                return true
            }

        })
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = itemsData.size




    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder(itemLayoutView: View) : RecyclerView.ViewHolder(itemLayoutView) {
        /**
         * Each lookup runs once per created holder, and the type of each field must match the view
         * type declared for that id in item_orders.
         */
        var txtName: AppTextView = itemLayoutView.findViewById(R.id.txtName)
        var txtEmail: AppTextView = itemLayoutView.findViewById(R.id.txtEmail)
        var txtGender: AppTextView = itemLayoutView.findViewById(R.id.txtGender)
        var txtAge: AppTextView = itemLayoutView.findViewById(R.id.txtAge)
        var txtAddress1: AppTextView = itemLayoutView.findViewById(R.id.txtAddress1)
        var txtAddress2: AppTextView = itemLayoutView.findViewById(R.id.txtAddress2)
        var txtAddress3: AppTextView = itemLayoutView.findViewById(R.id.txtAddress3)
        var txtAddress4: AppTextView = itemLayoutView.findViewById(R.id.txtAddress4)
        var txtDateTime: AppTextView = itemLayoutView.findViewById(R.id.txtDateTime)
        var txtPaymentStatus: AppTextView = itemLayoutView.findViewById(R.id.txtPaymentStatus)
        var txtOrderStatus: AppTextView = itemLayoutView.findViewById(R.id.txtOrderStatus)
        var txtOrderBackendStatus: AppTextView = itemLayoutView.findViewById(R.id.txtOrderBackendStatus)
        var txtInventory: AppTextView = itemLayoutView.findViewById(R.id.txtInventory)
        var txtSampleCollectionTime: AppTextView =
            itemLayoutView.findViewById(R.id.txtSampleCollectionTime)
        var txtSampleCollectionDate: AppTextView =
            itemLayoutView.findViewById(R.id.txtSampleCollectionDate)
        var imgNavigate: ImageView = itemLayoutView.findViewById(R.id.imgNavigate)
        var imgCall: ImageView = itemLayoutView.findViewById(R.id.imgCall)
        var cardOrderBody: CardView = itemLayoutView.findViewById(R.id.cardOrderBody)
        var linOrderDetailsTags: LinearLayout =
            itemLayoutView.findViewById(R.id.linOrderDetailsTags)
        var txtOrderNumber: AppTextView = itemLayoutView.findViewById(R.id.txtOrderNumber)
        var txtInsurance: AppTextView = itemLayoutView.findViewById(R.id.txtInsurance)



    }

}

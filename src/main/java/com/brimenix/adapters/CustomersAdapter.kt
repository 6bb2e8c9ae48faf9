/*
 * Shows customers in a RecyclerView, with each row showing the name, a gender/age/email block, the
 * phone and a selection checkbox. onBindViewHolder copies one CustomerModel into a recycled
 * ViewHolder. It routes taps on the checkbox and card, and long presses on the card, to the
 * optional IClickListener with the bound position. The adapter never changes isSelected itself, so
 * the list only reflects a new selection after the caller updates the model and notifies the
 * adapter.
 */
package com.brimenix.adapters

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.brimenix.R
import com.brimenix.listeners.IClickListener
import com.brimenix.models.CustomerModel
import com.brimenix.utils.views.AppTextView

class CustomersAdapter(private var context: Context, private var itemsData: ArrayList<CustomerModel>, private var iClickListener: IClickListener?) : RecyclerView.Adapter<CustomersAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomersAdapter.ViewHolder {
        // create a new view
        val itemLayoutView = LayoutInflater.from(parent.context).inflate(R.layout.item_customer, parent, false)
        // create ViewHolder
        return ViewHolder(itemLayoutView)
    }
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val model: CustomerModel = itemsData[position]
        // String concatenation writes a null first or last name as the text "null".
        viewHolder.txtName!!.text = model.firstName + " " + model.lastName
        viewHolder.txtAgeGenderEmail!!.text = "Gender: " + model.gender + " \nAge: " + model.age + " \nEmail: " + model.email
        viewHolder.txtPhone!!.text = model.phone

        // A recycled holder may still carry a checked-change listener, so it is cleared before
        // setting isChecked, which would otherwise fire it for this row.
        viewHolder.cbSelect!!.setOnCheckedChangeListener(null)
        // Throws if isSelected is null, so every model must have it set.
        viewHolder.cbSelect!!.isChecked = model.isSelected!!
        // A click listener rather than a checked-change listener means only user taps reach the
        // callback, not the programmatic isChecked above.
        viewHolder.cbSelect!!.setOnClickListener { view -> iClickListener?.onClick(view, position) }
        viewHolder.cardCustomerBody!!.setOnClickListener { view -> iClickListener?.onClick(view, position) }
        // Returning false leaves the long press unconsumed, so the card's click may also fire when
        // the finger lifts.
        viewHolder.cardCustomerBody!!.setOnLongClickListener { view -> iClickListener?.onLongClick(view, position); false }

    }
    // class to hold a reference to each item of RecyclerView
    class ViewHolder(itemLayoutView: View) : RecyclerView.ViewHolder(itemLayoutView) {

        /**
         * These are null until init runs, which is why the bind code uses !!.
         */
        var cbSelect: CheckBox? = null
        var txtName: AppTextView? = null
        var txtAgeGenderEmail: AppTextView? = null
        var txtPhone: AppTextView? = null
        var cardCustomerBody: CardView? = null


        init {
            cbSelect = itemLayoutView.findViewById(R.id.cbSelect)
            txtName = itemLayoutView.findViewById(R.id.txtName)
            txtAgeGenderEmail = itemLayoutView.findViewById(R.id.txtAgeGenderEmail)
            txtPhone = itemLayoutView.findViewById(R.id.txtPhone)
            cardCustomerBody = itemLayoutView.findViewById(R.id.cardCustomerBody)
        }
    }
    override fun getItemCount(): Int {
        return itemsData.size
    }
}

/*
 * Shows a list of OrderProducts as swipeable cards in a RecyclerView and passes taps to an
 * optional IClickListener. onCreateViewHolder inflates item_products and the ViewHolder looks up
 * its child views once. onBindViewHolder then fills those views from itemsData at the given index
 * and attaches click handlers that report that index back. One ViewBinderHelper, set up in the
 * init block, is shared by every row and keyed by the row position as text. The item count is read
 * straight from itemsData, so the caller must tell the adapter about any change to that list.
 */
package com.brimenix.adapters

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.brimenix.R
import com.brimenix.listeners.IClickListener
import com.brimenix.models.OrderProducts
import com.brimenix.utils.views.AppTextView
import com.brimenix.utils.views.swipeUtils.CustomSwipeView
import com.brimenix.utils.views.swipeUtils.ViewBinderHelper

class ProductsAdapter(private val context: Context,
                      private val itemsData: ArrayList<OrderProducts>,
                      private var iClickListener: IClickListener?)
    : RecyclerView.Adapter<ProductsAdapter.ViewHolder>() {
    /**
     * Shared across all rows so swipe state is tracked by key rather than per view.
     */
    val binderHelper = ViewBinderHelper()


    /* inflates the row views from xml when needed*/
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        //Inflate the layout, Holds the view
        val itemLayoutView: View = LayoutInflater.from(parent.context).inflate(R.layout.item_products, parent, false)
        return ViewHolder(itemLayoutView)
    }

    /* Used to set data to the views of each row. from the array using position as index
    *  Called by RecyclerView when it wants to use data at a specific position.*/
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The key is the position as a string, so row 4 binds under "4" and a recycled view
        // rebound elsewhere is tracked under its new key; closeAll runs straight after on every
        // bind.
        binderHelper.bind(viewHolder.swipeLayout, position.toString())
        binderHelper.closeAll()

        // Throws IndexOutOfBoundsException if position is past the end, which cannot happen while
        // getItemCount matches the list.
        val products = itemsData.get(position)
        viewHolder.txtProduct!!.setText(products.productName)
        // A netProductPrice of 250 shows as "₹ 250", and a quantity of 3 below shows as "Qty: 3".
        viewHolder.txtProductSubTotal!!.setText("\u20B9 " + products.netProductPrice)
        viewHolder.txtQuantity!!.setText("Qty: " + products.quantity)
        viewHolder.txtProductStage!!.setText(products.state)
        viewHolder.txtProductStage!!.setSelected(true)
        viewHolder.txtProductDescription!!.setSelected(true)

        // Each handler captures this bind's position, so a tap reports the index the row had when
        // last bound; with no listener the tap does nothing. The card, txtEdit and editLayout all
        // call onClick with the same position, so the listener tells them apart by the view it
        // receives.
        viewHolder.cardOrderBody!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (iClickListener != null)
                    iClickListener!!.onClick(v, position)
            }
        })
        viewHolder.cardOrderBody!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (iClickListener != null)
                    iClickListener!!.onLongClick(v, position)
                // Returning true consumes the long press, so no click follows when the finger
                // lifts.
                return true
            }
        })
        viewHolder.txtEdit!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (iClickListener != null)
                    iClickListener!!.onClick(v, position)
            }
        })
        viewHolder.editLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (iClickListener != null)
                    iClickListener!!.onClick(v, position)
            }
        })
    }

    // Return the size of your itemsData (invoked by the layout manager)
    override fun getItemCount(): Int {
        return itemsData.size
    }

    /**
     * Every field used with !! in onBindViewHolder must exist in item_products, or binding throws
     * NullPointerException.
     */
    class ViewHolder(itemLayoutView: View) : RecyclerView.ViewHolder(itemLayoutView) {
        var txtProduct: AppTextView? = null
        var txtProductDescription: AppTextView? = null
        var txtProductSubTotal: AppTextView? = null
        var txtQuantity: AppTextView? = null
        var txtProductStatus: AppTextView? = null
        var txtProductStage: AppTextView? = null
        var cardOrderBody: CardView? = null
        var swipeLayout: CustomSwipeView? = null
        var editLayout: LinearLayout? = null
        var txtEdit: AppTextView? = null

        init {
            txtProduct = itemLayoutView.findViewById(R.id.txtProduct)
            txtProductDescription = itemLayoutView.findViewById(R.id.txtProductDescription)
            txtProductSubTotal = itemLayoutView.findViewById(R.id.txtProductSubTotal)
            txtQuantity = itemLayoutView.findViewById(R.id.txtQuantity)
            txtProductStatus = itemLayoutView.findViewById(R.id.txtProductStatus)
            txtProductStage = itemLayoutView.findViewById(R.id.txtProductStage)
            cardOrderBody = itemLayoutView.findViewById(R.id.cardOrderBody)
            swipeLayout = itemLayoutView.findViewById(R.id.swipeLayout)
            editLayout = itemLayoutView.findViewById(R.id.edit_layout)
            txtEdit = itemLayoutView.findViewById(R.id.txtEdit)
        }
    }

    init {
        // Kotlin runs initializers in declaration order, so binderHelper already exists when this
        // block configures it.
        binderHelper.setOpenOnlyOne(true)
    }
}

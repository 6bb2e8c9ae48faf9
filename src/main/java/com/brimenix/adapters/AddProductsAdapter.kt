/*
 * Shows a list of products in a RecyclerView, one row per ProductModel, with the name, the regular
 * price struck through in red and the sale price. The holder looks up its views once when a row is
 * created, and onBindViewHolder fills them for each position. Every tappable part of a row reports
 * the view that was tapped and the row position to the optional IClickListener. Nothing happens on
 * a tap when no listener is given. The row count is the size of searchList, so changes to that
 * list show only after the adapter is notified.
 */
package com.brimenix.adapters

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.brimenix.R
import com.brimenix.listeners.IClickListener
import com.brimenix.models.ProductModel
import com.brimenix.utils.StaticUtils
import com.brimenix.utils.views.AppTextView

class AddProductsAdapter(private val searchList: ArrayList<ProductModel>, private val iClickListener: IClickListener?) : RecyclerView.Adapter<AddProductsAdapter.IssueViewHolder>() {

    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueViewHolder {
        // With a null parent the root's layout_* attributes from the XML are not applied, so the
        // row is sized by the RecyclerView's default layout params.
        val issuesView: View = LayoutInflater.from(parent.context).inflate(R.layout.item_add_products, null)
        return IssueViewHolder(issuesView)
    }

    override fun onBindViewHolder(holder: IssueViewHolder, position: Int) {
        val product = searchList[position]

        holder.txtProductName.text = product.productName
        // A TextView scrolls a marquee-ellipsized line only while it is selected, so this keeps
        // long names moving.
        holder.txtProductName.isSelected = true

        // For a regularPrice of 500 this builds a red, struck-out "₹ 500" in markup, which
        // StaticUtils.setTextHTML turns into the displayed text.
        val price = "<strike><font color='#FF0000'>₹ " + product.regularPrice + "</font></strike>"
        holder.txtRegularPrice.text = StaticUtils.setTextHTML(price)
        holder.txtSalePrice.text = "₹ " + product.salePrice

        // All seven listeners pass the same position, captured when the row is bound, so the
        // callback tells the tapped areas apart only by the view it receives.
        holder.llSearchItem.setOnClickListener { v -> iClickListener?.onClick(v!!, position) }
        holder.relBody.setOnClickListener { v -> iClickListener?.onClick(v!!, position) }
        holder.relSp.setOnClickListener { v -> iClickListener?.onClick(v!!, position) }
        holder.relRp.setOnClickListener { v -> iClickListener?.onClick(v!!, position) }
        holder.txtProductName.setOnClickListener { v -> iClickListener?.onClick(v!!, position) }
        holder.txtRegularPriceStatic.setOnClickListener{ v -> iClickListener?.onClick(v!!, position) }
        holder.txtSalePriceStatic.setOnClickListener{ v -> iClickListener?.onClick(v!!, position) }
    }

    override fun getItemCount(): Int {
        return searchList.size
    }

    inner class IssueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val txtProductName: AppTextView = itemView.findViewById(R.id.txtProductName)
        internal val txtProductDescription: AppTextView = itemView.findViewById(R.id.txtProductDescription)
        internal val txtRegularPrice: AppTextView = itemView.findViewById(R.id.txtRegularPrice)
        internal val txtSalePrice: AppTextView = itemView.findViewById(R.id.txtSalePrice)
        internal val txtSalePriceStatic: AppTextView = itemView.findViewById(R.id.txtSalePriceStatic)
        internal val txtRegularPriceStatic: AppTextView = itemView.findViewById(R.id.txtRegularPriceStatic)
        internal val llSearchItem: LinearLayout = itemView.findViewById(R.id.llSearchItem)
        internal val relBody: RelativeLayout = itemView.findViewById(R.id.relBody)
        internal val relSp: RelativeLayout = itemView.findViewById(R.id.relSp)
        internal val relRp: RelativeLayout = itemView.findViewById(R.id.relRp)
    }
}

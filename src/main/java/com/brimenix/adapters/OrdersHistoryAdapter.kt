/*
 * Feeds a RecyclerView with order cards plus an optional pagination footer row that shows either a
 * progress bar or an error with a retry control. The footer is an OrderModel(true) kept as the
 * last entry of the same list, and getItemViewType reports it as LOADING only while isLoadingAdded
 * is set, so addLoadingFooter and removeLoadingFooter have to bracket each page load for row types
 * to match. Callers grow or shrink the list through add, addAll, remove and clear, each of which
 * notifies the RecyclerView. Failures are shown with showRetry, which rebinds the footer, and a
 * tap on the footer's error area calls PaginationAdapterCallback.retryPageLoad.
 */
package com.brimenix.adapters

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.brimenix.R
import com.brimenix.listeners.IClickListener
import com.brimenix.listeners.PaginationAdapterCallback
import com.brimenix.models.OrderModel
import com.brimenix.utils.views.AppTextView

/**
 * The itemsData list is kept by reference, not copied, so every add or remove here also changes
 * the caller's list, and getItemCount counts the footer entry while it is present.
 */
class OrdersHistoryAdapter(
    context: Context,
    itemsData: ArrayList<OrderModel>,
    iClickListener: IClickListener?,
    iPaginationAdapterCallback: PaginationAdapterCallback
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    private var ITEM = 0
    private val LOADING = 1
    private var ordersArrayList: ArrayList<OrderModel> = itemsData
    private var iClickListener: IClickListener? = iClickListener
    private var context: Context? = null
    /**
     * True while the last list entry is the footer; getItemViewType reads it to type that row as
     * LOADING.
     */
    private var isLoadingAdded = false
    /**
     * Chooses how the footer binds: error text with retry when true, progress bar when false.
     */
    private var retryPageLoad = false
    private var iPaginationAdapterCallback: PaginationAdapterCallback? = null

    /**
     * Last non-null message passed to showRetry; it is kept until another non-null message
     * replaces it.
     */
    private var errorMsg: String? = null

    init {
        this.context = context
        this.iPaginationAdapterCallback = iPaginationAdapterCallback
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        var viewHolder: RecyclerView.ViewHolder? = null
        if (viewType == ITEM) {
            val itemView: View = inflater.inflate(R.layout.item_orders, parent, false)
            viewHolder = ItemViewHolder(itemView)
        } else if (viewType == LOADING) {
            val loadingView: View = inflater.inflate(R.layout.item_progress, parent, false)
            viewHolder = LoadingVH(loadingView)
        }
        // Any viewType other than ITEM or LOADING leaves viewHolder null, and the !! then throws;
        // getItemViewType only returns those two.
        return viewHolder!!
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The footer is itself an entry of the list, so this lookup also succeeds for the LOADING
        // row.
        val orderModel: OrderModel = ordersArrayList[position]
        val itemViewType = getItemViewType(position)
        if (itemViewType == ITEM) {
            val holder: ItemViewHolder = viewHolder as ItemViewHolder
            // Rows without an order id take the else branch, which blanks every text view.
            if (!TextUtils.isEmpty(orderModel.orderId)) {
                if (orderModel.sampleCollectionAddress == null) {
                    // Writes the fallback into the model itself, so later binds and getItem
                    // callers see the invoice address as the collection address.
                    orderModel.sampleCollectionAddress = orderModel.invoiceAddress
                }
                // Each optional field sets visibility in both branches because holders are
                // recycled and would otherwise keep the state of a previous order. A null
                // customerObject counts as empty here.
                if (TextUtils.isEmpty(orderModel.customerObject?.age)) {
                    holder.txtAge.visibility = View.GONE
                } else {
                    holder.txtAge.visibility = View.VISIBLE
                    holder.txtAge.text = "Age: " + orderModel.customerObject?.age
                }
                if (TextUtils.isEmpty(orderModel.customerObject?.gender)) {
                    holder.txtGender.visibility = View.GONE
                } else {
                    holder.txtGender.visibility = View.VISIBLE
                    holder.txtGender.text = "Gender: " + orderModel.customerObject?.gender
                }
                if (TextUtils.isEmpty(orderModel.customerObject?.email)) {
                    holder.txtEmail.visibility = View.GONE
                } else {
                    holder.txtEmail.visibility = View.VISIBLE
                    holder.txtEmail.text = "Email: " + orderModel.customerObject?.email
                }
                // Concatenating nullable parts prints the word null for a missing part, so a null
                // lastName shows as the first name followed by null.
                holder.txtName.text =
                    orderModel.customerObject?.firstName + " " + orderModel.customerObject?.lastName
                holder.txtAddress1.text = orderModel.sampleCollectionAddress?.address1
                holder.txtAddress2.text = orderModel.sampleCollectionAddress?.address2
                holder.txtAddress3.text =
                    orderModel.sampleCollectionAddress?.city + ", " + orderModel.sampleCollectionAddress?.zipCode
                holder.txtAddress4.text =
                    orderModel.sampleCollectionAddress?.state + ", " + orderModel.sampleCollectionAddress?.country
                // isInsured must not be null here, otherwise the !! throws during binding.
                if (orderModel.isInsured!!) {
                    holder.txtInsurance.visibility = View.VISIBLE
                    holder.txtInsurance.text = "" + orderModel.insuredBy
                } else {
                    holder.txtInsurance.visibility = View.GONE
                    holder.txtInsurance.text = ""
                }

                if (!TextUtils.isEmpty(orderModel.sampleCollectionFromTime))
                    holder.txtSampleCollectionDate.text = orderModel.sampleCollectionFromTime
                else holder.txtSampleCollectionDate.text = ""
                // The time slot appears only when a collection start time is also present; with a
                // slot but no start time, both date and time are blank.
                if (!TextUtils.isEmpty(orderModel.sampleCollectionFromTime) && !TextUtils.isEmpty(
                        orderModel.timeSlot
                    )
                ){
                    holder.txtSampleCollectionTime.text = orderModel.timeSlot
                } else holder.txtSampleCollectionTime.text = ""
                holder.txtOrderBackendStatus.text = orderModel.orderBackendStatus
                holder.txtPaymentStatus.text = orderModel.paymentStatus
                holder.txtOrderNumber.text = "Order No: " + orderModel.orderNumber


                //setting inventory names
                try {
                    var inventoryNames = ""
                    // Names are joined one per line, skipping null inventoryTypeName entries; for
                    // example, names A, null, B give two lines, A and B. An empty or null list
                    // hides the view and sets its text to an empty string.
                    if(!orderModel.orderInventoriesArrayList.isNullOrEmpty()) {
                        holder.txtInventory.visibility = View.VISIBLE
                        for (name in orderModel.orderInventoriesArrayList!!.mapNotNull { it.inventoryTypeName }) {
                            if (TextUtils.isEmpty(inventoryNames)) inventoryNames = name
                            else {
                                inventoryNames = inventoryNames+"\n"+name
                            }
                        }
                    }
                    else holder.txtInventory.visibility = View.GONE
                    holder.txtInventory.text = inventoryNames
                }catch (e: java.lang.Exception){}


                // Each listener reports the row's current position to iClickListener, which
                // stays right when rows above are removed without rebinding this one.
                holder.cardOrderBody.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // adapterPosition can be RecyclerView.NO_POSITION while the row is being
                        // removed, and the listener receives that value as is.
                        if (iClickListener != null) iClickListener!!.onClick(view, holder.adapterPosition)
                    }
                })

                // The card, navigate and call views all report to the same iClickListener.onClick,
                // differing only in the view argument.
                holder.imgNavigate.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (iClickListener != null) iClickListener!!.onClick(view, holder.adapterPosition)
                    }
                })

                holder.imgCall.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (iClickListener != null) iClickListener!!.onClick(view, holder.adapterPosition)
                    }
                })

                holder.cardOrderBody.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(view: View): Boolean {
                        if (iClickListener != null) iClickListener!!.onLongClick(view, holder.adapterPosition)
                        // Returning true consumes the long press, so no click follows on release.
                        return true
                    }
                })
            } else {
                // An order without an id shows an empty card, not the order the card showed before.
                for (text in listOf(holder.txtName, holder.txtAge, holder.txtGender, holder.txtEmail, holder.txtAddress1,
                        holder.txtAddress2, holder.txtAddress3, holder.txtAddress4, holder.txtInsurance,
                        holder.txtSampleCollectionDate, holder.txtSampleCollectionTime, holder.txtOrderBackendStatus,
                        holder.txtPaymentStatus, holder.txtOrderNumber, holder.txtInventory)) text.text = ""
            }
        } else if (itemViewType == LOADING) {
            val loadingVH: LoadingVH = viewHolder as LoadingVH
            // retryPageLoad is set through showRetry; the error layout and progress bar are
            // toggled together so only one of them is visible.
            if (retryPageLoad) {
                loadingVH.mErrorLayout.visibility = View.VISIBLE
                loadingVH.mProgressBar.visibility = View.GONE
                loadingVH.mErrorTxt.text =
                    if (!TextUtils.isEmpty(errorMsg))
                        // Falls back to the error_msg_unknown string when no message has been
                        // stored; context is non-null because init assigns it from the
                        // constructor.
                        errorMsg
                    else
                        context!!.getString(R.string.error_msg_unknown)
            } else {
                loadingVH.mErrorLayout.visibility = View.GONE
                loadingVH.mProgressBar.visibility = View.VISIBLE
            }
        }
    }

    override fun getItemCount(): Int {
        return (ordersArrayList.size)
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last position can be the footer, and only while the flag is set. With three
        // orders plus the footer the size is 4, so position 3 is LOADING and positions 0 to 2 are
        // ITEM.
        return if (position == ordersArrayList.size - 1 && isLoadingAdded)
            LOADING
        else
            ITEM
    }

    /**
     * Looks up the card's views once per holder, so each bind only sets text, visibility and
     * listeners.
     */
    class ItemViewHolder(itemLayoutView: View) : RecyclerView.ViewHolder(itemLayoutView) {
        var txtName: AppTextView
        var txtAddress1: AppTextView
        var txtAddress2: AppTextView
        var txtAddress3: AppTextView
        var txtAddress4: AppTextView
        var txtEmail: AppTextView
        var txtGender: AppTextView
        var txtAge: AppTextView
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
        var txtInsurance: AppTextView

        init {
            txtName = itemLayoutView.findViewById<AppTextView>(R.id.txtName)
            txtAddress1 = itemLayoutView.findViewById<AppTextView>(R.id.txtAddress1)
            txtAddress2 = itemLayoutView.findViewById<AppTextView>(R.id.txtAddress2)
            txtAddress3 = itemLayoutView.findViewById<AppTextView>(R.id.txtAddress3)
            txtAddress4 = itemLayoutView.findViewById<AppTextView>(R.id.txtAddress4)
            txtEmail = itemLayoutView.findViewById<AppTextView>(R.id.txtEmail)
            txtGender = itemLayoutView.findViewById<AppTextView>(R.id.txtGender)
            txtAge = itemLayoutView.findViewById<AppTextView>(R.id.txtAge)
            txtDateTime = itemLayoutView.findViewById<AppTextView>(R.id.txtDateTime)
            txtPaymentStatus = itemLayoutView.findViewById<AppTextView>(R.id.txtPaymentStatus)
            txtOrderStatus = itemLayoutView.findViewById<AppTextView>(R.id.txtOrderStatus)
            txtOrderBackendStatus =
                itemLayoutView.findViewById<AppTextView>(R.id.txtOrderBackendStatus)
            txtInventory = itemLayoutView.findViewById<AppTextView>(R.id.txtInventory)
            txtSampleCollectionTime =
                itemLayoutView.findViewById<AppTextView>(R.id.txtSampleCollectionTime)
            txtSampleCollectionDate =
                itemLayoutView.findViewById<AppTextView>(R.id.txtSampleCollectionDate)
            imgNavigate = itemLayoutView.findViewById<ImageView>(R.id.imgNavigate)
            imgCall = itemLayoutView.findViewById<ImageView>(R.id.imgCall)
            cardOrderBody = itemLayoutView.findViewById<CardView>(R.id.cardOrderBody)
            linOrderDetailsTags =
                itemLayoutView.findViewById<LinearLayout>(R.id.linOrderDetailsTags)
            txtOrderNumber = itemLayoutView.findViewById<AppTextView>(R.id.txtOrderNumber)
            txtInsurance = itemLayoutView.findViewById<AppTextView>(R.id.txtInsurance)
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list; the footer's position
     * counts as a valid one.
     */
    fun getItem(position: Int): OrderModel {
        return ordersArrayList[position]
    }

    fun addLoadingFooter() {
        // Set before the insert, so the new last row is already typed LOADING when it is bound.
        isLoadingAdded = true
        add(OrderModel(true))
    }

    fun add(order: OrderModel) {
        ordersArrayList.add(order)
        // After the add, the new entry sits at size - 1; with five entries it is inserted at index
        // 5.
        notifyItemInserted(ordersArrayList.size-1)
    }

    /**
     * Items go after the current last entry and the whole list is rebound. Because only the last
     * row counts as the footer, removeLoadingFooter has to run before this call for the footer to
     * stay last.
     */
    fun addAll(ordersArrayList: List<OrderModel>) {
        this.ordersArrayList.addAll(ordersArrayList)
        notifyDataSetChanged()
    }

    fun remove(order: OrderModel) {
        // indexOf matches by equals and removes only the first matching entry; an entry not in the
        // list changes nothing.
        val position: Int = ordersArrayList.indexOf(order)
        if (position > -1) {
            ordersArrayList.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        isLoadingAdded = false
        // Each pass removes entry 0 and sends one removal notice, so the loop ends once the list,
        // footer included, is empty.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun removeLoadingFooter() {
        isLoadingAdded = false
        // The last entry is removed only when it is the footer, also when it is the only one. A
        // null isFooter on the last entry throws.
        if (ordersArrayList.size > 0) {
            val position: Int = ordersArrayList.size - 1
            val result: OrderModel = getItem(position)
            if (result.isFooter!!) {
                ordersArrayList.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    /**
     * An inner class, so its clicks can reach showRetry and the adapter's pagination callback.
     */
    protected inner class LoadingVH(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        val mProgressBar: ProgressBar
        val mRetryBtn: ImageButton
        val mErrorTxt: TextView
        val mErrorLayout: LinearLayout

        init {
            mProgressBar = itemView.findViewById<View>(R.id.loadmore_progress) as ProgressBar
            mRetryBtn = itemView.findViewById<View>(R.id.loadmore_retry) as ImageButton
            mErrorTxt = itemView.findViewById<View>(R.id.loadmore_errortxt) as TextView
            mErrorLayout = itemView.findViewById<View>(R.id.loadmore_errorlayout) as LinearLayout
            // Both the retry button and the whole error layout trigger a retry.
            mRetryBtn.setOnClickListener(this)
            mErrorLayout.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.loadmore_retry, R.id.loadmore_errorlayout -> {
                    // Switches the footer back to the progress bar before the reload is requested;
                    // passing null keeps the stored errorMsg.
                    showRetry(false, null)
                    if (iPaginationAdapterCallback != null) iPaginationAdapterCallback!!.retryPageLoad()
                }
            }
        }
    }

    /**
     * Targets the last position, which is the footer while one is added. The rebind runs on a
     * later layout pass, after this method has stored the message. A null errorMsg keeps the
     * earlier one: showRetry(true, "Timeout") followed by showRetry(true, null) still shows
     * Timeout.
     */
    fun showRetry(show: Boolean, errorMsg: String?) {
        retryPageLoad = show
        notifyItemChanged(ordersArrayList.size - 1)
        if (errorMsg != null) this.errorMsg = errorMsg
    }
}

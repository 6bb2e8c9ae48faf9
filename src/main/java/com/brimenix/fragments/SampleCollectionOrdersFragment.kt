/*
 * Shows the orders for one status string, read from the local database first and fetched from the
 * server only when that local list is empty or the user pulls to refresh. onCreate reads the
 * status argument and builds the progress dialog, layout manager and database helper. onCreateView
 * then wires the views, the sticky section headers and the adapter. Server results arrive through
 * the IParserListener callbacks, are written into the database, and the shown list is re-read from
 * the database with the same status. Row taps come back through IClickListener and lead to a phone
 * call, map navigation or the detail screen.
 */
package com.brimenix.fragments

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brimenix.BaseApplication
import com.brimenix.R
import com.brimenix.activities.OrderDetailActivity
import com.brimenix.activities.OrdersDashboardActivity
import com.brimenix.adapters.OrdersAdapter
import com.brimenix.dbutils.DbHelper
import com.brimenix.listeners.IClickListener
import com.brimenix.listeners.IParserListener
import com.brimenix.models.OrderModel
import com.brimenix.utils.AppLocalStorage
import com.brimenix.utils.PopUtils
import com.brimenix.utils.StaticUtils
import com.brimenix.utils.views.AppTextView
import com.brimenix.utils.views.stickyutils.RecyclerSectionItemDecoration
import com.brimenix.wsutils.WSCallBacksListener
import com.brimenix.wsutils.WSUtils
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import org.json.JSONException

class SampleCollectionOrdersFragment : BaseFragment(), IClickListener, IParserListener<JsonObject> {

    /**
     * Shown and dismissed only through showProgress and hideProgress, which check isShowing so
     * repeated calls do nothing.
     */
    var dialog: Dialog? = null

    private var recyclerView: RecyclerView? = null
    private var txtNoData: AppTextView? = null
    private var swipeToRefreshLayout: SwipeRefreshLayout? = null
    private var rootView: View? = null

    private lateinit var mainActivity: OrdersDashboardActivity
    private var ordersAdapter: OrdersAdapter? = null

    /**
     * The adapter and the section-header callback both hold this same instance, so it is refilled
     * in place with clear and addAll. Assigning a new list here would leave both reading the old
     * one.
     */
    private var orderArrayList: ArrayList<OrderModel>? = null
    /**
     * setAdapter and parseGetOrdersListResponse read this with !!, so the fragment must be created
     * with an "orderStatus" argument, as newInstance does.
     */
    private var orderStatus: String? = null

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var dbHelper: DbHelper

    /**
     * onCreate runs before this, so mainActivity, dbHelper and linearLayoutManager are already set
     * when initComponents uses them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_orders_sample_collection, container, false)
        initComponents()
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments?.containsKey("orderStatus") == true) {
            orderStatus = arguments!!.getString("orderStatus")
        }
        // The cast throws ClassCastException if the fragment is placed in any other activity.
        mainActivity = activity as OrdersDashboardActivity
        dialog = PopUtils.SimpleProgressDialog(mainActivity)
        linearLayoutManager = LinearLayoutManager(mainActivity)
        dbHelper = DbHelper(mainActivity)
    }

    private fun initComponents() {
        orderArrayList = ArrayList()
        setReferences()
    }

    private fun setReferences() {
        recyclerView = rootView?.findViewById(R.id.recyclerView)
        txtNoData = rootView?.findViewById(R.id.txtNoData)
        if (!TextUtils.isEmpty(orderStatus)) {
            // A status of "0", ignoring case, picks the sample-collection message; any other
            // non-empty status picks the drop-off message.
            txtNoData!!.text = if (orderStatus.equals("0", true)) "No Orders Waiting for Sample Collections" else "No Orders Waiting for Waiting for Drop-Offs"
        }
        swipeToRefreshLayout = rootView!!.findViewById(R.id.swipeToRefreshLayout)
        swipeToRefreshLayout!!.setColorSchemeColors(*intArrayOf(ContextCompat.getColor(mainActivity, R.color.colorPrimaryDark), ContextCompat.getColor(mainActivity, R.color.colorDarkOrange)))
        swipeToRefreshLayout?.setOnRefreshListener {
            // A pull-to-refresh always goes to the server, even when the local cache has orders.
            // The adapter is told the list is empty, so no row reads a position that is gone.
            orderArrayList!!.clear()
            ordersAdapter?.notifyDataSetChanged()
            requestForGetOrdersList()
        }
        // This runs last, after the views and the refresh listener are set, because it may start a
        // network request whose callbacks touch swipeToRefreshLayout.
        setAdapter()
    }

    private fun setAdapter() {
        // The dialog stays up only when the database has no rows and a request follows; otherwise
        // the else branch hides it at once.
        showProgress()
        orderArrayList?.clear()
        orderArrayList?.addAll(dbHelper.ordersListBasedOnStatusOnly(orderStatus!!))
        setStickyHeader()
        setTasksAdapter()
        // Empty local data shows the no-data text and then asks the server.
        // parseGetOrdersListResponse later switches visibility back if rows arrive.
        if (orderArrayList != null && orderArrayList!!.size == 0) {
            txtNoData?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
            requestForGetOrdersList()
        } else {
            hideProgress()
        }
    }

    private fun setStickyHeader() {
        // The decoration gets the same list the adapter uses, so headers follow later refills
        // without being re-added.
        val sectionItemDecoration = RecyclerSectionItemDecoration(resources.getDimensionPixelSize(R.dimen.fourty_dp),
                true,
                getSectionCallback(orderArrayList!!))
        recyclerView?.addItemDecoration(sectionItemDecoration)
    }

    private fun setTasksAdapter() {
        recyclerView!!.layoutManager = linearLayoutManager
        ordersAdapter = OrdersAdapter(mainActivity, orderArrayList!!, this)
        recyclerView!!.adapter = ordersAdapter
    }

    private fun getSectionCallback(orders: ArrayList<OrderModel>): RecyclerSectionItemDecoration.SectionCallback {
        return object : RecyclerSectionItemDecoration.SectionCallback {
            /**
             * Position 0 always starts a section. Any later row starts one only when its
             * sampleCollectionFromTime differs from the row above. With times 9:00, 9:00, 10:00,
             * headers appear at positions 0 and 2. A time that shows up again in a non-adjacent
             * row gets a second header. Any exception, such as an index past the end, counts as no
             * section.
             */
            override fun isSection(position: Int): Boolean {
                return if (position == 0) {
                    true
                } else {
                    try {
                        orders[position].sampleCollectionFromTime != orders[position - 1].sampleCollectionFromTime
                    } catch (e: Exception) {
                        e.printStackTrace()
                        false
                    }
                }
            }

            /**
             * Returns "" for NO_POSITION or an empty time. A null time makes !! throw, and the
             * catch also returns "".
             */
            override fun getSectionHeader(position: Int): String {
                try {
                    return if (position != RecyclerView.NO_POSITION && !TextUtils.isEmpty(orders[position].sampleCollectionFromTime!!))
                        orders[position].sampleCollectionFromTime!!
                    else
                        ""
                } catch (e: Exception) {
                    e.printStackTrace()
                    return ""
                }
            }
        }
    }

    /**
     * Dispatches by the id of the tapped view. The call and navigate icons get their own handling,
     * and every other view opens the order details.
     */
    override fun onClick(view: View, position: Int) {
        when (view.id) {
            R.id.imgCall -> {
                try {
                    // A missing order, customer or phone gives null here and leads to the "Number
                    // Blank" toast. Exceptions in this branch are swallowed.
                    val phoneNumber = orderArrayList?.get(position)?.customerObject?.phone
                    if (!TextUtils.isEmpty(phoneNumber))
                        StaticUtils.openCallIntent(phoneNumber!!, mainActivity)
                    else
                        StaticUtils.showSimpleToast(mainActivity, "Number Blank")
                } catch (e: Exception) {

                }
            }
            R.id.imgNavigate -> {
                // A null address shows a toast. When both latitude and longitude are non-empty,
                // the map opens at those coordinates. Otherwise it searches a string built as
                // address1,address2,city,state,country-zipCode. A null latitude or longitude makes
                // !! throw, and the catch block falls back to that same address string.
                val sampleCollectionAddressObj = orderArrayList?.get(position)?.sampleCollectionAddress
                if (sampleCollectionAddressObj != null) {
                    try {
                        if (!TextUtils.isEmpty(orderArrayList?.get(position)?.sampleCollectionAddress?.geoLocationLat!!) &&
                                !TextUtils.isEmpty(orderArrayList?.get(position)?.sampleCollectionAddress?.geoLocationLong!!))
                            StaticUtils.openGoogleMap(orderArrayList?.get(position)?.sampleCollectionAddress?.geoLocationLat!!, orderArrayList?.get(position)?.sampleCollectionAddress?.geoLocationLong!!, mainActivity)
                        else {
                            val add1 = orderArrayList?.get(position)?.sampleCollectionAddress?.address1
                            val add2 = orderArrayList?.get(position)?.sampleCollectionAddress?.address2
                            val city = orderArrayList?.get(position)?.sampleCollectionAddress?.city
                            val state = orderArrayList?.get(position)?.sampleCollectionAddress?.state
                            val country = orderArrayList?.get(position)?.sampleCollectionAddress?.country
                            val postalCode = orderArrayList?.get(position)?.sampleCollectionAddress?.zipCode
                            StaticUtils.openGoogleMap("$add1,$add2,$city,$state,$country-$postalCode", mainActivity)
                        }
                    } catch (e: Exception) {

                        val add1 = orderArrayList?.get(position)?.sampleCollectionAddress?.address1
                        val add2 = orderArrayList?.get(position)?.sampleCollectionAddress?.address2
                        val city = orderArrayList?.get(position)?.sampleCollectionAddress?.city
                        val state = orderArrayList?.get(position)?.sampleCollectionAddress?.state
                        val country = orderArrayList?.get(position)?.sampleCollectionAddress?.country
                        val postalCode = orderArrayList?.get(position)?.sampleCollectionAddress?.zipCode
                        StaticUtils.openGoogleMap("$add1,$add2,$city,$state,$country-$postalCode", mainActivity)
                    }
                } else
                    StaticUtils.showSimpleToast(mainActivity, getString(R.string.couldnt_navigate_copy_the_address_to_google_maps_for_navigation))
            }
            else -> navigateToItemDetails(orderArrayList!![position])
        }
    }

    /**
     * Opens the details screen for the given order.
     * @param orderModel
     */
    private fun navigateToItemDetails(orderModel: OrderModel) {
        // orderModel.orderId!! throws if the order has no id. OrderDetailActivity receives it
        // under the extra key "orderId".
        val intent = Intent(mainActivity, OrderDetailActivity::class.java)
        intent.putExtra("orderId", orderModel.orderId!!)
        startActivity(intent)
        // Called after startActivity so the slide-in and slide-out animations replace the default
        // transition.
        mainActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    override fun onLongClick(view: View, position: Int) {

    }

    /**
     * Requests the orders of the agent whose id is stored under PREF_USER_ID. The result comes
     * back to this fragment's successResponse, errorResponse or noInternetConnection with
     * REQ_FOR_GET_ORDERS_LIST. Only JSONException is caught here, and it also hides the dialog.
     */
    private fun requestForGetOrdersList() {
        try {
            showProgress()
            WSCallBacksListener.requestForJsonObject(mainActivity, WSUtils.REQ_FOR_GET_ORDERS_LIST, BaseApplication.wsClientListenerCommerce.getOrdersForAgent(AppLocalStorage.getInstance(mainActivity).getString(AppLocalStorage.PREF_USER_ID)), this)
        } catch (e: JSONException) {
            e.printStackTrace()
            hideProgress()
        }
    }

    /**
     * Stops the dialog and the refresh spinner and only logs the error. After a pull-to-refresh
     * the list was already cleared, so it stays empty until the next successful load.
     */
    override fun errorResponse(requestCode: Int, error: String) {
        hideProgress()
        if (swipeToRefreshLayout!!.isRefreshing)
            swipeToRefreshLayout!!.isRefreshing = false
        when (requestCode) {
            WSUtils.REQ_FOR_GET_ORDERS_LIST -> {
                Log.e("GET_ORDERS_LIST error: ", error)
            }
        }
    }

    /**
     * Resets the same progress state as errorResponse and then tells the user to check the
     * connection.
     */
    override fun noInternetConnection(requestCode: Int) {
        hideProgress()
        if (swipeToRefreshLayout!!.isRefreshing)
            swipeToRefreshLayout!!.isRefreshing = false
        StaticUtils.showSimpleToast(mainActivity, "Please check your internet Connection")
    }

    /**
     * The orders response is cast to JsonObject before parsing, so it must be a JSON object.
     */
    override fun successResponse(requestCode: Int, response: JsonElement?) {
        hideProgress()
        when (requestCode) {
            WSUtils.REQ_FOR_GET_ORDERS_LIST -> {
                Log.e("GET_ORDERS_LIST : ", response.toString())
                parseGetOrdersListResponse(response as JsonObject)
            }
        }
    }

    /**
     * Stores every order from the "data" array in the database. It then reloads only the rows
     * matching orderStatus, so fetched orders with other statuses are saved but not shown. If an
     * element fails to convert, the inner catch ends the loop, and orders stored before it stay
     * stored. A missing "data" array fails the non-null assignment and goes to the outer catch.
     */
    private fun parseGetOrdersListResponse(jsonObject: JsonObject) {
        try {
            val ordersJsonArray: JsonArray = jsonObject.getAsJsonArray("data")
            orderArrayList?.clear()
            try {
                for (orderElement in ordersJsonArray) {
                    val orderObject = orderElement.asJsonObject
                    dbHelper.addOrderModelItem(OrderModel(orderObject))
                }
            } catch (e: Exception) {

            }
            orderArrayList?.clear()
            orderArrayList?.addAll(dbHelper.ordersListBasedOnStatusOnly(orderStatus!!))
            // The adapter was created in setAdapter around this same list, so a change notice is
            // enough to redraw it.
            ordersAdapter?.notifyDataSetChanged()
            if (orderArrayList != null && orderArrayList!!.size == 0) {
                txtNoData?.visibility = View.VISIBLE
                recyclerView?.visibility = View.GONE
            } else {
                txtNoData?.visibility = View.GONE
                recyclerView?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on success and on failure, so the pull-to-refresh spinner always stops after
            // parsing.
            if (swipeToRefreshLayout!!.isRefreshing)
                swipeToRefreshLayout!!.isRefreshing = false

        }
    }

    /**
     * Exceptions from show, such as the window being gone, are printed rather than thrown.
     */
    private fun showProgress() {
        try {
            if (dialog != null && !dialog!!.isShowing)
                dialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun hideProgress() {
        try {
            if (dialog != null && dialog!!.isShowing)
                dialog!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @return A new instance of fragment SampleCollectionOrdersFragment.
         */
        fun newInstance(orderStatus: String): SampleCollectionOrdersFragment {
            // Stores the status under "orderStatus", the key onCreate looks for.
            val fragment = SampleCollectionOrdersFragment()
            val args = Bundle()
            args.putString("orderStatus", orderStatus)
            fragment.arguments = args
            return fragment
        }
    }
}

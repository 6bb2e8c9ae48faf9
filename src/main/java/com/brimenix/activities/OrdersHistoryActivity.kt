/*
 * Shows the locally stored order history in a list that loads more rows from the database as the
 * user scrolls, with sticky section headers that group rows by sample collection time. onCreate
 * calls initComponents, which sets the page count and then calls setReferences. setReferences
 * attaches the scroll listener, loads the first page into orderArrayList, and builds the header
 * decoration and the adapter over that same list. The listener reads isLoading, isLastPage and
 * TOTAL_PAGES from the activity, and each load updates them along with OFFSET and currentPage. Row
 * taps open a map, a dialer or the order detail screen, and the web response callbacks parse or
 * log order lists.
 */
package com.brimenix.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.brimenix.R
import com.brimenix.adapters.OrdersHistoryAdapter
import com.brimenix.dbutils.DbHelper
import com.brimenix.listeners.IClickListener
import com.brimenix.listeners.IParserListener
import com.brimenix.listeners.PaginationAdapterCallback
import com.brimenix.listeners.PaginationScrollListener
import com.brimenix.models.OrderModel
import com.brimenix.utils.StaticUtils
import com.brimenix.utils.views.stickyutils.RecyclerSectionItemDecoration
import com.brimenix.wsutils.WSUtils
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class OrdersHistoryActivity : BaseActivity(), IClickListener,
    View.OnClickListener, IParserListener<JsonObject>,
    PaginationAdapterCallback {

    private var recyclerView: RecyclerView? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var rootView: View? = null
    private lateinit var dbHelper: DbHelper
    /**
     * Shared list: the first page is added before the adapter and the section callback are built
     * on it, so both see the same rows.
     */
    internal var orderArrayList: ArrayList<OrderModel>? = null
    internal var ordersAdapter: OrdersHistoryAdapter? = null
    private var PAGE_START = 0
    /**
     * isLoading and isLastPage reach the scroll listener through the overrides in setReferences,
     * and only loadMoreItems changes them.
     */
    internal var isLoading = false
    internal var isLastPage = false
    /**
     * COUNT is the page size passed as the limit to ordersListPagination.
     */
    internal var COUNT = 10
    internal var TOTAL_PAGES: Int = 0
    internal var currentPage = PAGE_START

    /**
     * OFFSET is the row offset of the most recently loaded page, so the first query reads rows 0
     * to 9 and each scroll load moves it up by COUNT.
     */
    internal var OFFSET = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders_history)
        // The decor view's root is the base for every findViewById in setReferences.
        rootView = this.window.decorView.rootView
        initComponents()
    }

    private fun initComponents() {
        linearLayoutManager = LinearLayoutManager(this)
        dbHelper = DbHelper(this)
        orderArrayList = ArrayList()

        // Integer division gives one page per full ten stored orders, plus one: 25 orders give 1 +
        // 2 = 3 pages, and 30 give 1 + 3 = 4.
        TOTAL_PAGES = 1 + dbHelper.getOrdersListSize() / 10

        // Must come after the DbHelper and the list are created, because setReferences queries the
        // database and fills orderArrayList.
        setReferences()
    }


    private fun setReferences() {
        recyclerView = rootView?.findViewById(R.id.recyclerView)
        rootView?.findViewById<ImageView>(R.id.imgBack)?.let {
            it.setOnClickListener(this)
        }
        // linearLayoutManager is assigned in initComponents before this call, so the non-null
        // assertion holds here.
        recyclerView?.addOnScrollListener(object :
            PaginationScrollListener(linearLayoutManager!!) {
            override val totalPageCount: Int
                get() {
                    Log.e("getTotalPageCount", "" + TOTAL_PAGES)
                    return TOTAL_PAGES
                }
            override val isLastPage: Boolean
                get() {
                    Log.e("isLastPage", "" + this@OrdersHistoryActivity.isLastPage)
                    return this@OrdersHistoryActivity.isLastPage
                }
            override val isLoading: Boolean
                get() {
                    Log.e("isLoading", "" + this@OrdersHistoryActivity.isLoading)
                    return this@OrdersHistoryActivity.isLoading
                }


            override fun loadMoreItems() {
                Log.e("loadMoreItems", "loadMoreItems")
                // Stops loads once paging has ended. isLoading is set next, so the listener sees a
                // load in progress until the delayed block clears it.
                if (!this@OrdersHistoryActivity.isLastPage) {
                    this@OrdersHistoryActivity.isLoading = true
                    currentPage += 1

                    // OFFSET advances before the query, so the first scroll load reads rows 10 to
                    // 19 after the initial rows 0 to 9.
                    OFFSET += COUNT

                    // Load the next page from the local database after a short delay
                    ordersAdapter?.addLoadingFooter()
                    // The no-argument Handler binds to the calling thread's looper, here the main
                    // thread, so the delayed block changes the adapter on the UI thread after 500
                    // ms.
                    Handler().postDelayed({
                        ordersAdapter?.removeLoadingFooter()
                        // This local list shadows the field and holds only the newly read page.
                        val orderArrayList = dbHelper.ordersListPagination(COUNT, OFFSET)

                        // The adapter holds this activity's own list, which the section callback
                        // reads, so ordersAdapter.addAll below appends the new rows to both.


                        if (orderArrayList.isNullOrEmpty()) {
                            // A null or empty page marks the end of the data, even if currentPage
                            // has not yet reached TOTAL_PAGES.
                            this@OrdersHistoryActivity.isLastPage = true
                        }
                        this@OrdersHistoryActivity.isLoading = false
                        ordersAdapter?.addAll(orderArrayList)

                        // currentPage starts at PAGE_START (0) and the first page, loaded in
                        // setReferences, is not counted. With TOTAL_PAGES 3, scroll loads run at
                        // pages 1, 2 and 3, and the third one ends paging. The footer shows only
                        // while a page loads; loadMoreItems adds it again for the next one.
                        if (currentPage == TOTAL_PAGES) {
                            this@OrdersHistoryActivity.isLastPage = true
                        }
                    }, 500L)
                }

            }

        })
        // The first page is read synchronously at OFFSET 0 before setAdapter, so the adapter
        // starts with up to COUNT rows.
        orderArrayList?.addAll(dbHelper.ordersListPagination(COUNT, OFFSET))
        setAdapter()
    }

    private fun setAdapter() {
        // The decoration and the adapter both read the same orderArrayList.
        setStickyHeader()
        setTasksAdapter()
    }

    private fun setStickyHeader() {
        val headerItemDecoration = RecyclerSectionItemDecoration(
            resources.getDimensionPixelSize(R.dimen.fourty_dp),
            true,
            getSectionCallback(orderArrayList!!)
        )
        recyclerView?.addItemDecoration(headerItemDecoration)
    }

    private fun setTasksAdapter() {
        recyclerView!!.layoutManager = linearLayoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        ordersAdapter = OrdersHistoryAdapter(this, orderArrayList!!, this, this)
        recyclerView!!.adapter = ordersAdapter
    }

    private fun getSectionCallback(orders: ArrayList<OrderModel>): RecyclerSectionItemDecoration.SectionCallback {
        return object : RecyclerSectionItemDecoration.SectionCallback {
            /**
             * Position 0 always starts a section. Any other row starts one when its
             * sampleCollectionFromTime differs from the previous row's, ignoring case, and two
             * null times count as equal. An index error returns false.
             */
            override fun isSection(position: Int): Boolean {
                return if (position == 0) {
                    true
                } else {
                    try {
                        !orders[position].sampleCollectionFromTime.equals(
                            orders[position - 1].sampleCollectionFromTime, ignoreCase = true
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        false
                    }

                }
            }

            /**
             * Every path that does not throw returns the current row's time, because the previous
             * row's time is used only when both are empty strings. A null time throws on the
             * non-null assertion, and an empty time at position 0 reads index -1. Both cases end
             * in the catch and give an empty header.
             */
            override fun getSectionHeader(position: Int): String {
                return try {
                    if (TextUtils.isEmpty(orders[position].sampleCollectionFromTime!!) && TextUtils.isEmpty(
                            orders[position - 1].sampleCollectionFromTime!!
                        )
                    ) {
                        orders[position - 1].sampleCollectionFromTime!!
                    } else {
                        orders[position].sampleCollectionFromTime!!
                    }
                } catch (e: Exception) {
                    ""
                }

            }
        }
    }

    /**
     * Shows the same toast whatever the request code.
     */
    override fun noInternetConnection(requestCode: Int) {
        StaticUtils.showSimpleToast(
            this,
            "Please check your internet Connection"
        )
    }

    override fun retryPageLoad() {

    }

    override fun onClick(view: View, position: Int) {
        when (view.id) {
            R.id.imgNavigate -> {
                // An order without a collection address only shows a toast and opens no map.
                if (orderArrayList?.get(position)?.sampleCollectionAddress != null) {
                    try {
                        // Coordinates are preferred. A null latitude or longitude throws on the
                        // non-null assertion, and the catch below then opens the same text address
                        // as the else branch.
                        if (!TextUtils.isEmpty(orderArrayList?.get(position)?.sampleCollectionAddress?.geoLocationLat!!) && !TextUtils.isEmpty(
                                orderArrayList?.get(position)?.sampleCollectionAddress?.geoLocationLong!!
                            )
                        ) {
                            StaticUtils.openGoogleMap(
                                orderArrayList?.get(position)?.sampleCollectionAddress?.geoLocationLat!!, orderArrayList?.get(
                                    position
                                )?.sampleCollectionAddress?.geoLocationLong!!, this
                            )
                        } else {
                            val address = orderArrayList?.get(position)?.sampleCollectionAddress
                            // The map query joins address1, address2, city, state and country with
                            // commas and appends the zip code after a hyphen. Any null part
                            // appears as the text null.
                            StaticUtils.openGoogleMap(
                                address?.address1.toString()
                                    + "," + address?.address2
                                    + "," + address?.city
                                    + "," + address?.state
                                    + "," + address?.country
                                    + "-" + address?.zipCode, this
                            )
                        }
                    } catch (e: Exception) {
                        val address = orderArrayList?.get(position)?.sampleCollectionAddress
                        StaticUtils.openGoogleMap(
                            address?.address1.toString() + "," + address?.address2.toString()
                                    + "," + address?.city
                                    + "," + address?.state
                                    + "," + address?.country
                                    + "-" + address?.zipCode, this
                        )
                    }
                } else {
                    StaticUtils.showSimpleToast(
                        this,
                        getString(R.string.couldnt_navigate_copy_the_address_to_google_maps_for_navigation)
                    )

                }
            }

            R.id.imgCall -> {
                try {
                    val phoneNo = orderArrayList?.get(position)?.customerObject?.phone
                    // A null or empty number shows a toast instead of dialing.
                    if (!TextUtils.isEmpty(phoneNo)) StaticUtils.openCallIntent(
                        phoneNo!!,
                        this
                    ) else StaticUtils.showSimpleToast(this, "Number Blank")
                } catch (e: Exception) {
                }
            }
            else -> {
                // A tap on any other view of the row opens that order's details.
                val order = orderArrayList!![position]
                navigateToItemDetails(order)
            }
        }

    }

    override fun onLongClick(view: View, position: Int) {}

    private fun navigateToItemDetails(orderModel: OrderModel) {
        val intent = Intent(this, OrderDetailActivity::class.java)
        // The detail screen receives only the order id, under the key orderId. A null orderId
        // throws here.
        intent.putExtra("orderId", orderModel.orderId!!)
        startActivity(intent)
        // Called right after startActivity so the slide animation applies to this transition.
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    override fun onClick(v: View?) {
        if (v!!.id == R.id.imgBack) {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

    }

    /**
     * Reads the data array and appends one OrderModel per element to the shared list, notifying
     * the adapter after each append. A missing array or a bad element is caught and printed, and
     * elements added before the failure stay in the list.
     */
    private fun parseGetOrdersListResponse(response: JsonObject) {
        try {
            val jsonArray = response.getAsJsonArray("data")
            try {
                for (element in jsonArray) {
                    val orderJson = element.asJsonObject
                    orderArrayList?.add(OrderModel(orderJson))
                    ordersAdapter?.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {

        }

    }

    /**
     * Only REQ_FOR_GET_ORDERS_LIST is handled, and its response is cast to JsonObject before
     * parsing. Other request codes are ignored.
     */
    override fun successResponse(requestCode: Int, response: JsonElement?) {
        when (requestCode) {
            WSUtils.REQ_FOR_GET_ORDERS_LIST -> {
                Log.e("GET_ORDERS_LIST : ", response.toString())
                parseGetOrdersListResponse(response as JsonObject)
            }
        }
    }

    /**
     * Errors for the order list request are only logged.
     */
    override fun errorResponse(requestCode: Int, error: String) {
        when (requestCode) {
            WSUtils.REQ_FOR_GET_ORDERS_LIST -> Log.e("GET_ORDERS_LIST error: ", error)
        }
    }

}

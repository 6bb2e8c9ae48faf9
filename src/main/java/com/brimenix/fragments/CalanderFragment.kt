/*
 * Shows a month calendar that marks dates having orders and, below it, the orders for the selected
 * date, both filtered by an order status passed in the arguments. onCreate reads the status and
 * builds the database helper and layout manager before onCreateView inflates the layout and wires
 * the views. setCalander selects today and starts loading the month's dots, and setAdapter then
 * fills the list for that selected date. Changing month queries date strings on the calling
 * thread, then a background task turns them into CalendarDay values and adds a red decorator on
 * the main thread. Selecting a date refills the shared order list in place, and row taps dial,
 * open maps or open order details.
 */
package com.brimenix.fragments

import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.brimenix.R
import com.brimenix.activities.OrderDetailActivity
import com.brimenix.activities.OrdersDashboardActivity
import com.brimenix.adapters.OrdersAdapter
import com.brimenix.dbutils.DbHelper
import com.brimenix.listeners.IClickListener
import com.brimenix.models.OrderModel
import com.brimenix.utils.StaticUtils
import com.brimenix.utils.views.EventDecorator
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.Executors

/**
 * Receives row taps from OrdersAdapter through IClickListener's onClick(view, position), the
 * toggle tap through View.OnClickListener, and date and month changes from the calendar widget.
 */
class CalanderFragment : BaseFragment(), IClickListener, View.OnClickListener, OnDateSelectedListener, OnMonthChangedListener {

    private var rootView: View? = null
    private var mainActivity: OrdersDashboardActivity? = null
    private var recyclerView: RecyclerView? = null
    private var txtToggle: ImageView? = null
    private lateinit var dbHelper: DbHelper
    /**
     * The adapter holds this same instance, and getDataForParticularDate clears and refills it.
     * Reassigning the field after setTasksAdapter would leave the adapter showing the old list.
     */
    private var orderArrayList: ArrayList<OrderModel>? = null
    private var ordersAdapter: OrdersAdapter? = null
    private var orderStatus: String? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var calendarView: MaterialCalendarView? = null
    /**
     * Written on the main thread by updateDotsInCalender and read later by OrderDatesExecutorAsync
     * on its worker thread.
     */
    private var orderDatesArrayList: ArrayList<String>? = null

    companion object {

        /**
         * The status is stored under "orderStatus", the key onCreate reads back. Without it
         * orderStatus stays null and every database query below fails on its !!.
         */
        fun newInstance(orderStatus: String): CalanderFragment {
            val fragment = CalanderFragment()
            val bundle = Bundle()
            bundle.putString("orderStatus", orderStatus)
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_calander, container, false)
        initComponents()
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws ClassCastException if the fragment is hosted by any other activity.
        mainActivity = activity as OrdersDashboardActivity
        orderDatesArrayList = ArrayList<String>()
        if (arguments != null) {
            val bundle = arguments
            if (bundle!!.containsKey("orderStatus")) {
                orderStatus = bundle.getString("orderStatus")
            }
        }

        linearLayoutManager = LinearLayoutManager(mainActivity)
        dbHelper = DbHelper(mainActivity!!)
    }

    private fun initComponents() {
        orderArrayList = ArrayList<OrderModel>()
        setReferences()
    }

    private fun setReferences() {
        recyclerView = rootView!!.findViewById(R.id.recyclerView)
        calendarView = rootView!!.findViewById(R.id.calendarView)
        txtToggle = rootView!!.findViewById(R.id.txtToggle)
        // setCalander must run before setAdapter, because setAdapter reads the selectedDate that
        // setCalander sets to today.
        setListeners()

        setCalander()
        setAdapter()
    }

    private fun setCalander() {

        calendarView!!.setOnDateChangedListener(this)
        calendarView!!.setOnMonthChangedListener(this)

        calendarView!!.showOtherDates = 0


        val currentCal = Calendar.getInstance()
        calendarView!!.setSelectedDate(currentCal.time)
        // getOrdersDatesForTheMonth moves currentCal's day field, but its time was already read on
        // the line above.
        updateDotsInCalender(currentCal)
    }

    private fun updateDotsInCalender(calendar: Calendar) {
        orderDatesArrayList = getOrdersDatesForTheMonth(calendar)
        // The field is assigned before the task starts, so doInBackground sees this month's dates.
        OrderDatesExecutorAsync().executeOnExecutor(Executors.newSingleThreadExecutor())
    }

    /**
     * Mutates the given Calendar. The day is set to 1 for the start, then to getActualMaximum for
     * the end, so a leap-year February gives the 1st to the 29th.
     */
    private fun getOrdersDatesForTheMonth(calendar: Calendar): ArrayList<String> {
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        val startDate: String = StaticUtils.getDateForSQLiteQuery(calendar.time)
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        val endDate: String = StaticUtils.getDateForSQLiteQuery(calendar.time)
        return dbHelper.orderDatesInMonth(startDate, endDate, orderStatus!!)
    }

    private fun setListeners() {
        txtToggle!!.setOnClickListener(this)
    }

    /**
     * On the first call from setAdapter, ordersAdapter is still null, so the ?. skips the notify.
     * setTasksAdapter then hands the already filled list to the new adapter.
     */
    private fun getDataForParticularDate(date: CalendarDay) {
        orderArrayList?.clear()
        if (orderArrayList != null)
            orderArrayList!!.addAll(dbHelper.ordersListBasedOnStatus(StaticUtils.getDateFromCalender(date.calendar.time), orderStatus!!))
        ordersAdapter?.notifyDataSetChanged()
    }

    private fun setAdapter() {
        getDataForParticularDate(calendarView!!.selectedDate)

        setTasksAdapter()
    }

    private fun setTasksAdapter() {

        recyclerView!!.layoutManager = linearLayoutManager
        ordersAdapter = OrdersAdapter(mainActivity!!, orderArrayList!!, this)
        recyclerView!!.adapter = ordersAdapter
        // Nested scrolling is turned off for both the list and the relMain container, so their
        // scrolls are not dispatched as nested scrolls to a scrolling parent.
        ViewCompat.setNestedScrollingEnabled(recyclerView!!, false)
        ViewCompat.setNestedScrollingEnabled(rootView!!.findViewById(R.id.relMain), false)
    }

    /**
     * Routes by the id of the tapped child view. imgCall dials, imgNavigate opens maps, and any
     * other id opens the order's details.
     */
    override fun onClick(view: View, position: Int) {
        when (view.id) {
            R.id.imgCall -> {
                val number = orderArrayList?.get(position)?.customerObject?.phone
                // TextUtils.isEmpty is true for both null and "", so the number passed on is
                // non-null.
                if (!TextUtils.isEmpty(number)) {
                    StaticUtils.openCallIntent(number!!, mainActivity!!)
                } else {
                    StaticUtils.showSimpleToast(mainActivity!!, "Number Blank")
                }
            }
            R.id.imgNavigate -> {
                val address = orderArrayList?.get(position)?.sampleCollectionAddress
                if (address != null) {
                    try {
                        // Coordinates are preferred. If either is empty, the else branch builds a
                        // text address. If either is null, its !! throws and the catch builds the
                        // same text. With address1 "12 Main" and zipCode "54321", the text reads
                        // "12 Main,…,country-54321", and any null part appears as "null".
                        if (!TextUtils.isEmpty(orderArrayList?.get(position)?.sampleCollectionAddress?.geoLocationLat!!) && !TextUtils.isEmpty(orderArrayList?.get(position)?.sampleCollectionAddress?.geoLocationLong!!)) {
                            StaticUtils.openGoogleMap(orderArrayList!![position].sampleCollectionAddress!!.geoLocationLat!!, orderArrayList!![position].sampleCollectionAddress!!.geoLocationLong!!, mainActivity!!)
                        } else {
                            StaticUtils.openGoogleMap("${orderArrayList?.get(position)?.sampleCollectionAddress?.address1}," +
                                    "${orderArrayList?.get(position)?.sampleCollectionAddress?.address2}," +
                                    "${orderArrayList?.get(position)?.sampleCollectionAddress?.city}," +
                                    "${orderArrayList?.get(position)?.sampleCollectionAddress?.state}," +
                                    "${orderArrayList?.get(position)?.sampleCollectionAddress?.country}" +
                                    "-${orderArrayList?.get(position)?.sampleCollectionAddress?.zipCode}", mainActivity!!)
                        }
                    } catch (ex: Exception) {
                        StaticUtils.openGoogleMap("${orderArrayList?.get(position)?.sampleCollectionAddress?.address1}," +
                                "${orderArrayList?.get(position)?.sampleCollectionAddress?.address2}," +
                                "${orderArrayList?.get(position)?.sampleCollectionAddress?.city}," +
                                "${orderArrayList?.get(position)?.sampleCollectionAddress?.state}," +
                                "${orderArrayList?.get(position)?.sampleCollectionAddress?.country}" +
                                "-${orderArrayList?.get(position)?.sampleCollectionAddress?.zipCode}", mainActivity!!)
                    }
                } else {
                    // Reached only when the order has no sampleCollectionAddress at all.
                    StaticUtils.showSimpleToast(mainActivity!!, getString(R.string.couldnt_navigate_copy_the_address_to_google_maps_for_navigation))
                }
            }
            else -> {
                // Fails if orderId is null, since navigateToItemDetails asserts it non-null.
                navigateToItemDetails(orderArrayList!![position])
            }
        }
    }

    /**
     * Long presses on rows do nothing.
     */
    override fun onLongClick(view: View, position: Int) {

    }

    private fun navigateToItemDetails(orderModel: OrderModel) {
        val intent = Intent(mainActivity!!, OrderDetailActivity::class.java)
        intent.putExtra("orderId", orderModel.orderId!!)
        startActivity(intent)
        // Must follow startActivity for the slide animation to apply to this transition.
        mainActivity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    // The library's state has no getter for the display mode, so the last one set is kept here.
    private var calendarMode = CalendarMode.MONTHS

    private fun isMonthViewActive(): Boolean {
        return calendarMode == CalendarMode.MONTHS
    }

    /**
     * Declared inner so the background thread can read orderDatesArrayList and the UI step can
     * reach calendarView and mainActivity.
     */
    private inner class OrderDatesExecutorAsync : AsyncTask<Void, Void, List<CalendarDay>>() {

        override fun doInBackground(vararg voids: Void): List<CalendarDay> {
            try {
                // Waits half a second before parsing. An interrupt only prints the stack trace,
                // and parsing goes on.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            // One Calendar is reused for every parsed date, so each CalendarDay must be taken from
            // it before the next set call.
            val calendar = Calendar.getInstance()
            val listData = ArrayList<CalendarDay>()

            if (!orderDatesArrayList!!.isEmpty()) {
                for (day in orderDatesArrayList!!) {
                    // Parts are read as day, month and year
                    val dayMonth = day.split("-")
                    // The date string is split on "-" and read as day-month-year; Calendar months
                    // count from 0, so "05-03-2021" gives set(2021, 2, 5). A string with fewer
                    // than three numeric parts throws here.
                    calendar.set(dayMonth[2].toInt(), dayMonth[1].toInt() - 1, dayMonth[0].toInt())
                    listData.add(CalendarDay.from(calendar))
                }
            }
            // Returns an empty list when the month has no order dates, so the decorator then marks
            // nothing.
            return listData
        }

        override fun onPostExecute(calendarDays: List<CalendarDay>) {
            super.onPostExecute(calendarDays)
            // Runs on the main thread and skips the decorator once the host activity is finishing.
            if (mainActivity!!.isFinishing) {
                return
            }

            // Marks the parsed days in red through EventDecorator.
            calendarView!!.addDecorator(EventDecorator(Color.RED, calendarDays))
        }

    }

    /**
     * Reloads the dots for the newly shown month. A null date throws because of the !!.
     */
    override fun onMonthChanged(widget: MaterialCalendarView?, date: CalendarDay?) {
        updateDotsInCalender(date?.calendar!!)
    }

    override fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean) {
        // The selected flag is ignored, so a deselect event also reloads the list for that date.
        getDataForParticularDate(date)
    }

    override fun onClick(view: View?) {

        when (view!!.id) {
            R.id.txtToggle -> {
                // Flips the stored mode first so the next tap goes back. Starting in MONTHS, the
                // first tap gives WEEKS and the second gives MONTHS.
                calendarMode = if (isMonthViewActive()) CalendarMode.WEEKS else CalendarMode.MONTHS
                // The mode only takes effect once commit() applies the edited state to the widget.
                calendarView!!.state().edit().setCalendarDisplayMode(calendarMode).commit()
            }
        }
    }

}

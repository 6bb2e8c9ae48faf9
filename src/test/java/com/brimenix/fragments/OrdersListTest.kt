/*
 * Robolectric tests for the orders list screen, together with helpers that the other orders tests
 * share. The helpers open the dashboard with a status extra and a tab, pick a fragment page,
 * flatten a view tree and read list rows one at a time, scrolling each into place before reading
 * it. Each test gets a new stub server and a device with GPS in setUp, and stops the server
 * afterwards. After signing in, the tests compare what the list shows with the server's orders,
 * check the intents that row taps start, check pull-to-refresh, and check a row rebound to an
 * order with no collection time.
 */
package com.brimenix.fragments

import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brimenix.R
import com.brimenix.TestSupport
import com.brimenix.activities.OrderDetailActivity
import com.brimenix.activities.OrdersDashboardActivity
import com.brimenix.dbutils.DbHelper
import com.brimenix.models.OrderModel
import com.brimenix.stubserver.Order
import com.brimenix.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.format.DateTimeFormatter

// Helpers shared by the orders tests (list, calendar, map tab, history, routes).

internal val PENDING = setOf("CONFIRMED", "AGENT_SCHEDULED")

/**
 * Gives the day text that the pending-orders test expects to find in each row's date field, with
 * day and month as two digits each.
 */
internal fun Order.day(): String = date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))

/** Opens the orders screen as the dashboard does, and waits for its pager to show. */
internal fun openOrders(status: String, tab: Int = 0): OrdersDashboardActivity {
    // The status goes in the "orderStatus" extra: "0" opens the list that the tests match against
    // PENDING, and "1" the one they match against SAMPLES_COLLECTED.
    val intent = Intent(TestSupport.app, OrdersDashboardActivity::class.java).putExtra("orderStatus", status)
    val activity = TestSupport.launch(OrdersDashboardActivity::class.java, intent)
    // Throws if the tab index is beyond the tab count.
    activity.findViewById<TabLayout>(R.id.tabs).getTabAt(tab)!!.select()
    TestSupport.settle(2000) { activity.findViewById<View>(R.id.viewPager).isShown }
    return activity
}

/**
 * Returns the first attached fragment of type T and throws NoSuchElementException when there is
 * none.
 */
internal inline fun <reified T : Fragment> OrdersDashboardActivity.page(): T =
    supportFragmentManager.fragments.filterIsInstance<T>().first()

/**
 * Lists the view first and then each child's subtree in child order, depth first.
 */
internal fun View.tree(): List<View> =
    listOf(this) + (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList())

internal inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

/** Scrolls the list to each row in turn and reads it there (rows are recycled as it scrolls). */
internal fun <R> RecyclerView.eachRow(read: (View) -> R): List<R> = (0 until adapter!!.itemCount).map { i ->
    scrollToPosition(i)
    // The holder exists only once the row is laid out after the scroll; if it is still missing
    // after the wait, the !! below fails the test.
    TestSupport.settle(1000) { findViewHolderForAdapterPosition(i) != null }
    read(findViewHolderForAdapterPosition(i)!!.itemView)
}

internal fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/**
 * A new class instance, and so a new stub server, for every test.
 */
@RunWith(RobolectricTestRunner::class)
class OrdersListTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        TestSupport.deviceWithGps()
    }

    @After
    fun tearDown() = server.stop()

    // view!! needs the fragment's view to exist, so call this after openOrders has seen the pager.
    private fun list(activity: OrdersDashboardActivity) =
        activity.page<SampleCollectionOrdersFragment>().view!!.findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun pendingOrdersUnderDateHeadersWithCallNavigateAndDetails() {
        TestSupport.signIn()
        val rv = list(openOrders("0"))
        // The expected rows: only orders in a pending status, ordered by date.
        val pending = server.orders.values.filter { it.backendStatus in PENDING }.sortedBy { it.date }
        // The third value is true when the layout manager gives the row a top decoration, which is
        // how a date header shows here.
        val rows = rv.eachRow { Triple(it.text(R.id.txtSampleCollectionDate), it.text(R.id.txtOrderNumber), rv.layoutManager!!.getTopDecorationHeight(it) > 0) }
        assertEquals(pending.map { it.day() }, rows.map { it.first })
        // Order numbers are compared only as a set, so orders on the same day may appear in any
        // order among themselves.
        assertEquals(pending.map { "Order No: " + it.orderNumber }.toSet(), rows.map { it.second }.toSet())
        // A header over the first row of each date, none over a row that shares the date above it.
        val headed = rows.map { it.third }
        // Days [A, A, B] give [true, false, true]: a header on the first row and on each change of
        // day.
        assertEquals(pending.indices.map { it == 0 || pending[it].day() != pending[it - 1].day() }, headed)
        // Makes sure the data has two orders on one day, so the case of a row without a header
        // really occurs.
        assertTrue(headed.contains(false))

        // Finds the row again by its order number and scrolls back to it, because the view read
        // earlier may have been recycled.
        fun row(id: String): View {
            val at = rows.indexOfFirst { it.second == "Order No: " + server.orders[id]!!.orderNumber }
            rv.scrollToPosition(at)
            TestSupport.settle(1000) { rv.findViewHolderForAdapterPosition(at) != null }
            return rv.findViewHolderForAdapterPosition(at)!!.itemView
        }
        row("101").findViewById<View>(R.id.imgCall).performClick()
        val call = TestSupport.nextStarted()!!
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:9845012345", call.dataString)
        row("101").findViewById<View>(R.id.imgNavigate).performClick()
        // With coordinates, the geo URI carries them both as the location and as the query.
        assertEquals("geo:12.9719,77.6412?q=12.9719,77.6412", TestSupport.nextStarted()!!.dataString)
        // Order 104's address has no coordinates: the address text is searched instead.
        row("104").findViewById<View>(R.id.imgNavigate).performClick()
        val search = TestSupport.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, search.action)
        // The part after the scheme starts with 0,0 and the query holds the address text.
        assertEquals("0,0?q=Flat 5B, Prestige Shantiniketan,ITPL Main Road,Bengaluru,Karnataka,India-560048",
            search.data!!.schemeSpecificPart)
        row("104").findViewById<View>(R.id.cardOrderBody).performClick()
        val details = TestSupport.nextStarted()!!
        assertEquals(OrderDetailActivity::class.java.name, details.component!!.className)
        // The detail screen gets the order's id, the key it has in the server's map.
        assertEquals("104", details.getStringExtra("orderId"))
    }

    @Test
    fun emptyStoreFetchesFromTheServerAndPullToRefreshReloads() {
        TestSupport.signIn()
        val db = DbHelper(TestSupport.app)
        // Empties the local store, so the list can only fill from a server fetch.
        db.deleteAllOrders()
        val activity = openOrders("1")
        val rv = list(activity)
        fun shown() = rv.eachRow { it.text(R.id.txtOrderNumber) }
        // A lambda, so every call reads the server again and sees the status change made below.
        val collected = { server.orders.values.filter { it.backendStatus == "SAMPLES_COLLECTED" }.map { "Order No: " + it.orderNumber }.toSet() }
        TestSupport.settle { shown().size == collected().size }
        assertEquals(collected(), shown().toSet())
        // The local store holds every order on the server, not only the collected ones that are
        // shown.
        assertEquals(server.orders.size, db.getOrdersListSize())
        assertFalse(activity.findViewById<View>(R.id.txtNoData).isShown)

        // The agent collects order 103 elsewhere; pulling the list down brings it in, once.
        server.orders["103"]!!.backendStatus = "SAMPLES_COLLECTED"
        // The refresh listener is private, so it is taken from the mListener field and called the
        // way a pull-down would call it.
        val swipe = activity.page<SampleCollectionOrdersFragment>().view!!.findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshLayout)
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestSupport.settle { !swipe.isRefreshing }
        TestSupport.settle(1000)
        // Sizes are compared apart from the sets, so a row shown twice makes the test fail.
        assertEquals(collected().size, shown().size)
        assertEquals(collected(), shown().toSet())
        assertEquals(server.orders.size, db.getOrdersListSize())

        // A refresh that fails leaves no row behind pointing at an order no longer in the list.
        server.stop()
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The server is already stopped, so this refresh fails.
        TestSupport.settle { !swipe.isRefreshing }
        (0 until rv.childCount).forEach { rv.getChildAt(it).findViewById<View>(R.id.cardOrderBody).performClick() }
        // No row may remain after the failed refresh, even after each leftover row has been
        // tapped.
        assertEquals(0, rv.childCount)
    }

    /** A row bound again to an order without a collection time shows no date or slot of the order before. */
    @Test
    fun aRowBoundAgainToAnUntimedOrderShowsNoOldDate() {
        TestSupport.signIn()
        val json = server.orderJson(server.orders["101"]!!)
        json.addProperty("id", "901")
        json.addProperty("orderNumber", "UNTIMED")
        json.addProperty("sampleCollectionFromTime", "")
        // Writes a copy of order 101 to the local store under a new id and number, with an empty
        // collection start time.
        DbHelper(TestSupport.app).addOrderModelItem(OrderModel(json))
        val rv = list(openOrders("0"))
        val at = rv.eachRow { it.text(R.id.txtOrderNumber) }.indexOf("Order No: UNTIMED")
        // Any row other than the untimed one; taking 1 when the untimed row is at 0 keeps the two
        // apart.
        val other = if (at == 0) 1 else 0
        rv.scrollToPosition(other)
        TestSupport.settle(1000) { rv.findViewHolderForAdapterPosition(other) != null }
        val row = rv.findViewHolderForAdapterPosition(other)!!
        // The other row must show a date first, so the empty text checked later can only come from
        // the rebind.
        assertTrue(row.itemView.text(R.id.txtSampleCollectionDate).isNotEmpty())
        @Suppress("UNCHECKED_CAST")
        (rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(row, at)
        assertEquals("", row.itemView.text(R.id.txtSampleCollectionDate))
        assertEquals("", row.itemView.text(R.id.txtSampleCollectionTime))
    }
}

package com.brimenix.activities

import android.support.v7.widget.RecyclerView
import android.view.View
import com.brimenix.R
import com.brimenix.SignedInTest
import com.brimenix.TestSupport
import com.brimenix.adapters.OrdersHistoryAdapter
import com.brimenix.dbutils.DbHelper
import com.brimenix.fragments.eachRow
import com.brimenix.fragments.text
import com.brimenix.models.OrderModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OrdersHistoryActivityTest : SignedInTest() {

    @Test
    fun pagesOfTenUnderDateHeadersNeverRepeatOrDoubleARow() {
        // 14 more orders on today's date, so the pages' edges fall among orders of one date.
        val db = DbHelper(TestSupport.app)
        for (i in 1..14) {
            val json = server.orderJson(server.orders["101"]!!)
            json.addProperty("id", "E$i")
            json.addProperty("orderNumber", "EXTRA-$i")
            db.addOrderModelItem(OrderModel(json))
        }
        val stored = db.getOrdersList()
        val activity = TestSupport.launch(OrdersHistoryActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as OrdersHistoryAdapter
        TestSupport.settle(300)
        assertEquals(10, adapter.itemCount)

        // Reaching the last row shows the loading footer, then the next page in its place.
        var footers = 0
        while (footers < 5) {
            list.scrollToPosition(adapter.itemCount - 1)
            if (!TestSupport.settle(300) { adapter.getItemViewType(adapter.itemCount - 1) == 1 }) break
            footers++
            TestSupport.settle(1000)
        }
        assertTrue(footers >= 2)
        val ids = (0 until adapter.itemCount).map { adapter.getItem(it).orderId }
        assertEquals(stored.map { it.orderId.toString() }.sorted(), ids.map { it.toString() }.sorted())

        // Latest first, a header over the first row of each date only.
        val dayFormat = SimpleDateFormat("dd-MM-yyyy", Locale.US)
        val rows = list.eachRow { it.text(R.id.txtSampleCollectionDate) to (list.layoutManager!!.getTopDecorationHeight(it) > 0) }
        val dates = rows.map { it.first }
        assertEquals(dates.sortedByDescending { dayFormat.parse(it)!! }, dates)
        assertEquals(dates.indices.map { it == 0 || dates[it] != dates[it - 1] }, rows.map { it.second })
    }

    /** A row reports its own order after a row above it goes, a row bound again to an order without a
     *  collection time or inventory list keeps nothing of the order before, and a loading footer on an
     *  empty list goes again. */
    @Test
    fun rowsStayTrueToTheirOrders() {
        val activity = TestSupport.launch(OrdersHistoryActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as OrdersHistoryAdapter
        list.scrollToPosition(1)
        TestSupport.settle(1000) { list.findViewHolderForAdapterPosition(1) != null }
        val second = adapter.getItem(1)
        val row = list.findViewHolderForAdapterPosition(1)!!
        adapter.remove(adapter.getItem(0))
        TestSupport.settle(300)
        row.itemView.findViewById<View>(R.id.cardOrderBody).performClick()
        assertEquals(second.orderId, TestSupport.nextStarted()!!.getStringExtra("orderId"))

        assertTrue(row.itemView.text(R.id.txtSampleCollectionDate).isNotEmpty())
        assertTrue(row.itemView.findViewById<View>(R.id.txtInventory).visibility == View.VISIBLE)
        adapter.getItem(1).apply { sampleCollectionFromTime = ""; orderInventoriesArrayList = null }
        @Suppress("UNCHECKED_CAST")
        (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(row, 1)
        assertEquals("", row.itemView.text(R.id.txtSampleCollectionDate))
        assertEquals("", row.itemView.text(R.id.txtSampleCollectionTime))
        assertEquals(View.GONE, row.itemView.findViewById<View>(R.id.txtInventory).visibility)

        adapter.clear()
        adapter.addLoadingFooter()
        adapter.removeLoadingFooter()
        assertEquals(0, adapter.itemCount)
    }
}

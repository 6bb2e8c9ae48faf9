package com.brimenix.activities

import android.app.Dialog
import android.content.Intent
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.brimenix.R
import com.brimenix.SignedInTest
import com.brimenix.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** What the order tests share: a signed-in agent, an order opened as the list opens it, its views and dialogs. */
object Orders {
    fun open(id: String): OrderDetailActivity {
        val a = TestSupport.launch(OrderDetailActivity::class.java,
            Intent(TestSupport.app, OrderDetailActivity::class.java).putExtra("orderId", id))
        assertTrue(TestSupport.settle { a.orderDetailsModel != null && a.isMapReady })
        return a
    }

    /** FileProvider keeps each authority's folders in a static cache, but every test gets new folders. */
    fun freshFileProvider() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun shown(a: android.app.Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    fun click(a: android.app.Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())

    /** The newest showing dialog other than [old] (support AlertDialogs and plain ones alike), holding view [with] when given. */
    fun dialogAfter(old: Dialog?, with: Int = 0): Dialog {
        var d: Dialog? = null
        assertTrue(TestSupport.settle {
            d = ShadowDialog.getLatestDialog()
            d != null && d !== old && d!!.isShowing && (with == 0 || d!!.findViewById<View>(with) != null)
        })
        return d!!
    }

    fun message(d: Dialog) = d.findViewById<TextView>(android.R.id.message).text.toString()
    /** Alert buttons answer through a posted message, so the looper runs after the click. */
    fun press(d: Dialog, which: Int) {
        assertTrue((d as AlertDialog).getButton(which).performClick())
        TestSupport.settle(300)
    }

    /** The rows of a RecyclerView, laid out. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class OrderDetailActivityTest : SignedInTest() {

    @Test
    fun showsTheOrderFromTheServer() {
        val a = Orders.open("105")
        assertEquals("Order: BRX-000105", Orders.text(a, R.id.txtHeading))
        assertEquals("Venkat Iyer", Orders.text(a, R.id.txtName))
        assertEquals("9880123457", Orders.text(a, R.id.txtPhone))
        assertEquals("Age: 65", Orders.text(a, R.id.txtAge))
        assertEquals("CONFIRMED", Orders.text(a, R.id.txtOrderBackendStatus))
        assertEquals("PENDING", Orders.text(a, R.id.txtPaymentStatus))
        assertEquals("Star Health", Orders.text(a, R.id.txtInsurance))
        assertEquals(listOf("CALL_CENTER", "06:30 AM - 07:30 AM", "No"),
            listOf(R.id.txtBookedSource, R.id.txtSampleCollectionTime, R.id.txtDoctorConsultationRequired).map { Orders.text(a, it) })
        val o = server.orders["105"]!!
        assertEquals("₹ ${o.net}", Orders.text(a, R.id.txtGrandTotal))
        assertEquals("₹ ${o.due}", Orders.text(a, R.id.txtCollectableAmount))
        assertEquals(o.tax.toString(), Orders.text(a, R.id.txtGrossTax))
        assertTrue(Orders.shown(a, R.id.txtFreeCholestrolTest))
        val rows = Orders.rows(a.findViewById(R.id.recyclerViewProducts))
        assertEquals(listOf("HbA1c", "Urine Routine"), rows.map { it.findViewById<TextView>(R.id.txtProduct).text.toString() })
        val map = a.map!!
        assertEquals(1, map.markers.size)
        assertEquals(12.925, map.markers[0].position.latitude, 1e-6)
        assertFalse(Orders.shown(a, R.id.txtLocationError))
        Orders.click(a, R.id.imgBack)
        assertEquals("Are you sure you want to go back?", Orders.message(Orders.dialogAfter(null)))
    }

    /** Navigate with no coordinates and no products searches the collection address; a dependant
     *  order for an order without its own customer id takes the customer's. */
    @Test
    fun navigateAndNewOrderFallBackWhenTheOrderLacksData() {
        val a = Orders.open("104")
        a.orderDetailsModel!!.orderProductsArrayList!!.clear()
        Orders.click(a, R.id.imgNavigate)
        assertEquals("0,0?q=Flat 5B, Prestige Shantiniketan,ITPL Main Road,Bengaluru,Karnataka,India-560048",
            TestSupport.nextStarted()!!.data!!.schemeSpecificPart)

        a.orderDetailsModel!!.customerId = null
        Orders.click(a, R.id.txtCreateNewDependantOrder)
        val next = TestSupport.nextStarted()!!
        assertEquals(CreateNewOrderActivity::class.java.name, next.component!!.className)
        assertEquals(server.orders["104"]!!.customerId, next.getStringExtra("customerId"))
    }

    /** setUpButtonsState: unpaid → Capture Payment only; paid → scan, TRF, deliver; open statuses add
     *  Fill Customer Details; DELIVERED_TO_LAB hides scan, TRF, deliver. An order without coordinates shows the error text. */
    @Test
    fun buttonsFollowPaymentAndBackendStatus() {
        val ids = listOf(R.id.txtCapturePayment, R.id.txtScanBarcode, R.id.txtTRFImage, R.id.txtDeliverToLab, R.id.txtFillCustomerDetails)
        fun buttons(id: String) = Orders.open(id).let { a -> ids.map { Orders.shown(a, it) } }
        assertEquals(listOf(true, false, false, false, false), buttons("101"))
        assertEquals(listOf(false, true, true, true, true), buttons("102"))
        assertEquals(listOf(false, true, true, true, false), buttons("106"))
        assertEquals(listOf(false, false, false, false, false), buttons("109"))
        val a = Orders.open("104")
        assertTrue(Orders.shown(a, R.id.txtLocationError))
        assertFalse(Orders.shown(a, R.id.mapView))
    }
}

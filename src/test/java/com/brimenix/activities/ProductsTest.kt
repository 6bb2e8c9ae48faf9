/*
 * Drives the add-product and product-cancel flows of an opened order against the stub server.
 * pickScreen clicks Add Product, takes the recorded start-for-result intent and launches
 * AddProductsActivity from it, then waits for the featured list. pick taps a named row, confirms
 * the dialog and hands the finished pick screen's result code and intent back to the order screen
 * with receiveResult. pick must get the `started` record that pickScreen returned for the same
 * `from`, or the result would not answer that request. Tests then check the order's rows, the
 * server's stored products and the shown total.
 */
package com.brimenix.activities

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.brimenix.R
import com.brimenix.SignedInTest
import com.brimenix.TestSupport
import com.brimenix.utils.Constants
import com.brimenix.utils.views.swipeUtils.CustomSwipeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class ProductsTest : SignedInTest() {

    /**
     * Reads the text of view [id] from each row that Orders.rows lays out, so only rows that fit
     * its 5000-pixel height limit are counted.
     */
    private fun names(list: RecyclerView, id: Int) = Orders.rows(list).map { it.findViewById<TextView>(id).text.toString() }

    /**
     * In the companion object, these can be called as ProductsTest.pickScreen and
     * ProductsTest.pick from other test classes.
     */
    companion object {
        /** Opens the product screen from [from]'s Add Product and waits for the featured list. */
        fun pickScreen(from: Activity): Pair<AddProductsActivity, ShadowActivity.IntentForResult> {
            Orders.click(from, R.id.txtAddProduct)
            // Only set if the Add Product click called startActivityForResult; the shadow hands
            // out each recorded start once, so a second read gets the next one.
            val started = shadowOf(from).nextStartedActivityForResult
            // Launching from the recorded intent passes its extras, such as the location id
            // checked below, to the pick screen.
            val p = TestSupport.launch(AddProductsActivity::class.java, started.intent)
            val list = p.findViewById<RecyclerView>(R.id.recyclerView)
            // Seven is the size of the featured list named in addsAFoundProductToTheOrder; settle
            // returns false if the count is never reached, which fails the assert.
            assertTrue(TestSupport.settle { list.adapter!!.itemCount == 7 })
            return p to started
        }

        /** Taps the row named [name] and confirms it; the pick goes back to [from]. */
        fun pick(from: Activity, p: AddProductsActivity, started: ShadowActivity.IntentForResult, name: String) {
            // first throws if no laid-out row carries [name], so the product must be among the
            // rows currently listed.
            Orders.rows(p.findViewById(R.id.recyclerView)).first { it.findViewById<TextView>(R.id.txtProductName).text.toString() == name }
                .findViewById<View>(R.id.relBody).performClick()
            val d = Orders.dialogAfter(null)
            // The expected message keeps its trailing space, as the screen builds it.
            assertEquals("Are you Sure You want to add the product: $name to the order? ", Orders.message(d))
            Orders.press(d, AlertDialog.BUTTON_POSITIVE)
            // Confirming finishes the pick screen, and that is when its result code and intent are
            // set.
            assertTrue(p.isFinishing)
            // Passing the same intent lets the order screen match the result to the request code
            // recorded when it started the pick.
            shadowOf(from).receiveResult(started.intent, shadowOf(p).resultCode, shadowOf(p).resultIntent)
        }
    }

    @Test
    fun addsAFoundProductToTheOrder() {
        val a = Orders.open("101")
        val (p, started) = pickScreen(a)
        // The order's location goes to the pick screen in the extra named by
        // Constants.LOCATION_ID.
        assertEquals("LOC-BLR", started.intent.getStringExtra(Constants.LOCATION_ID))
        val list = p.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Full Body Checkup", "Diabetes Care Package", "Heart Health Package", "Complete Blood Count",
            "Thyroid Profile", "Vitamin D", "HbA1c"), names(list, R.id.txtProductName))
        // The cast fails unless the regular price is styled text; exactly one strikethrough span
        // shows the price struck out.
        val regular = Orders.rows(list)[0].findViewById<TextView>(R.id.txtRegularPrice).text as Spanned
        assertEquals("₹ 3500.0", regular.toString())
        assertEquals(1, regular.getSpans(0, regular.length, StrikethroughSpan::class.java).size)

        val search = p.findViewById<EditText>(R.id.edtSearch)
        search.setText("vitamin")
        // The search runs on the editor's search action once the text is in place.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The lower-case query still finds Vitamin D, the only match left.
        assertTrue(TestSupport.settle { list.adapter!!.itemCount == 1 })
        pick(a, p, started, "Vitamin D")
        val products = a.findViewById<RecyclerView>(R.id.recyclerViewProducts)
        // Order 101 began with one product, so two rows mean the pick was added.
        assertTrue(TestSupport.settle { products.adapter!!.itemCount == 2 })
        assertEquals(listOf("Full Body Checkup", "Vitamin D"), names(products, R.id.txtProduct))
        // The server keeps products in the same order as the rows, with the new one last.
        assertEquals(listOf("PK-FULL", "P-VITD"), server.orders["101"]!!.products.map { it.id })
        // The total comes from the server's recomputed net amount.
        assertEquals("₹ ${server.orders["101"]!!.net}", Orders.text(a, R.id.txtGrandTotal))
    }

    @Test
    fun aProductAlreadyInTheOrderIsRefused() {
        val a = Orders.open("101")
        val (p, _) = pickScreen(a)
        // Row 0 is Full Body Checkup, which order 101 already holds; clicking its name view also
        // brings up the dialog.
        Orders.rows(p.findViewById(R.id.recyclerView))[0].findViewById<View>(R.id.txtProductName).performClick()
        val d = Orders.dialogAfter(null)
        assertEquals("The product you are trying to add is already available in the order.", Orders.message(d))
        Orders.press(d, AlertDialog.BUTTON_POSITIVE)
        assertTrue(p.isFinishing)
        // A refused pick finishes with RESULT_CANCELED, so nothing reaches the order and the
        // server still stores one product.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).resultCode)
        assertEquals(1, server.orders["101"]!!.products.size)
    }

    @Test
    fun cancelsAProductFromItsSwipeRow() {
        val a = Orders.open("102")
        val products = a.findViewById<RecyclerView>(R.id.recyclerViewProducts)
        // The cast fails unless the row's root is a CustomSwipeView; opening it exposes txtEdit,
        // which here cancels the product.
        val row = Orders.rows(products)[1] as CustomSwipeView
        row.open(false)
        row.findViewById<View>(R.id.txtEdit).performClick()
        val d = Orders.dialogAfter(null)
        assertEquals("Are you sure you want to cancel this product? ", Orders.message(d))
        Orders.press(d, AlertDialog.BUTTON_POSITIVE)
        // The total changes only after the server answers, so the test waits for the new value.
        assertTrue(TestSupport.settle { Orders.text(a, R.id.txtGrandTotal) == "₹ 600.0" })
        assertEquals("CANCELLED", server.orders["102"]!!.products[1].backendStatus)
        // The stage column shows each product's backend status: the first is unchanged and the
        // second is now CANCELLED.
        assertEquals(listOf("AGENT_SCHEDULED", "CANCELLED"), names(products, R.id.txtProductStage))
    }
}

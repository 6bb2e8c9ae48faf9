/*
 * Robolectric tests of ordering for a family member, each against a fresh replacement server with
 * the agent signed in through SignedInTest. newOrderScreen reaches CreateNewOrderActivity from
 * order 101 and waits for its family list. The first test walks the create-order checks in turn,
 * then checks the order the server received. The second test walks AddFamilyMemberActivity's field
 * checks, then returns its result to the new-order screen.
 */
package com.brimenix.activities

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.brimenix.R
import com.brimenix.SignedInTest
import com.brimenix.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FamilyOrderTest : SignedInTest() {

    /** The new-order screen as order 101's "create new dependant order" opens it, its family list loaded. */
    private fun newOrderScreen(members: Int = 3): CreateNewOrderActivity {
        val a = Orders.open("101")
        Orders.click(a, R.id.txtCreateNewDependantOrder)
        // Robolectric only records a started activity, so the intent is launched here by hand.
        val c = TestSupport.launch(CreateNewOrderActivity::class.java, shadowOf(a).nextStartedActivity)
        // settle gives false on timeout, so a list that never reaches members rows fails here.
        assertTrue(TestSupport.settle { c.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == members })
        return c
    }

    private fun members(c: CreateNewOrderActivity) = Orders.rows(c.findViewById(R.id.recyclerView))

    @Test
    fun createsAnOrderForAFamilyMember() {
        val c = newOrderScreen()
        assertEquals(listOf("Anil Sharma", "Sunita Sharma", "Rohan Sharma"), members(c).map { it.findViewById<TextView>(R.id.txtName).text.toString() })
        Orders.click(c, R.id.txtCreateOrder)
        // The product check comes before the member check.
        assertEquals("Please Select a product for creating order.", TestSupport.lastToast())

        val (p, started) = ProductsTest.pickScreen(c)
        ProductsTest.pick(c, p, started, "Thyroid Profile")
        assertEquals("Thyroid Profile", Orders.text(c, R.id.txtProduct))
        Orders.click(c, R.id.txtCreateOrder)
        assertEquals("Please Select a Family Member  for creating order.", TestSupport.lastToast())

        members(c)[1].findViewById<View>(R.id.cbSelect).performClick()
        members(c)[2].findViewById<View>(R.id.cbSelect).performClick()
        // Clicking row 1 and then row 2 leaves only row 2 checked, so one member is selected at a
        // time.
        assertEquals(listOf(false, false, true), members(c).map { it.findViewById<CheckBox>(R.id.cbSelect).isChecked })
        // The spaces around the code must be trimmed, since the server's order holds FAMILY10.
        c.findViewById<EditText>(R.id.edtCouponCode).setText(" FAMILY10 ")
        Orders.click(c, R.id.txtCreateOrder)
        val next = TestSupport.nextStarted()!!
        assertEquals(OrderDetailActivity::class.java.name, next.component!!.className)
        val order = server.orders[next.getStringExtra("orderId")]!!
        // The order goes to the checked third member.
        assertEquals("CU-3", order.customerId)
        assertEquals("FAMILY10", order.couponCode)
        assertEquals(listOf("P-THYRO"), order.products.map { it.id })
        assertTrue(c.isFinishing)
    }

    /** The checks in their order, each naming the first field wrong; then saved and back in the list. */
    @Test
    fun addsAFamilyMemberAfterTheFieldChecks() {
        val c = newOrderScreen()
        Orders.click(c, R.id.txtCreateNewFamilyMember)
        // Started for a result, so the new member comes back through receiveResult below.
        val started = shadowOf(c).nextStartedActivityForResult
        val f = TestSupport.launch(AddFamilyMemberActivity::class.java, started.intent)
        // Each step is the toast that Save should show, then a value that clears that check. For
        // example, "asha@example" still fails the email check, and "98450" passes the phone
        // presence check but fails the 10-digit one.
        val steps = listOf(
            "Please Enter First Name" to (R.id.edtFirstName to "Asha"),
            "Please Enter Last Name" to (R.id.edtLastName to "Sharma"),
            "Please Enter valid Email Address" to (R.id.edtEmailAddress to "asha@example"),
            "Please Enter valid Email Address" to (R.id.edtEmailAddress to "asha@example.com"),
            "Please Enter Phone Number" to (R.id.edtPhone1 to "98450"),
            "Please Enter atleast 10 digits" to (R.id.edtPhone1 to "9845012348"),
            "Please Enter Age" to (R.id.edtAge to "12"))
        for ((message, field) in steps) {
            Orders.click(f, R.id.btnSave)
            assertEquals(message, TestSupport.lastToast())
            f.findViewById<EditText>(field.first).setText(field.second)
        }
        Orders.click(f, R.id.btnSave)
        // The save goes through the server, so the looper runs until the screen finishes.
        assertTrue(TestSupport.settle { f.isFinishing })
        val added = server.customers.values.last()
        // Male was never set here, so it is the form's own value; familyOf CU-1 ties the new
        // member to the family.
        assertEquals(listOf("CU-1", "Asha", "12", "Male"), listOf(added.familyOf, added.firstName, added.age, added.gender))
        // The result is handed back by hand, after which the list gains a fourth row at index 3.
        shadowOf(c).receiveResult(started.intent, shadowOf(f).resultCode, shadowOf(f).resultIntent)
        assertEquals("Asha Sharma", members(c)[3].findViewById<TextView>(R.id.txtName).text.toString())
    }
}

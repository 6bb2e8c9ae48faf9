/*
 * Exercises LoginActivity against the stub server. A successful sign-in must store token, user id
 * and the agent's orders and then open Home; bad fields must be rejected in a fixed order before
 * any request; refused sign-ins must show the server's reason and stay. setUp registers client
 * CID-T on the server and stores the same CID locally before launching, so login runs with a
 * client the server knows.
 */
package com.brimenix.activities

import android.view.View
import android.widget.EditText
import com.brimenix.R
import com.brimenix.TestSupport
import com.brimenix.dbutils.DbHelper
import com.brimenix.stubserver.Client
import com.brimenix.stubserver.StubServer
import com.brimenix.utils.AppLocalStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private lateinit var server: StubServer
    private lateinit var login: LoginActivity
    /**
     * A getter, so each use asks AppLocalStorage for its instance afresh.
     */
    private val storage get() = AppLocalStorage.getInstance(TestSupport.app)

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        TestSupport.deviceWithGps()
        server.clients["CID-T"] = Client("CID-T")
        storage.setString(AppLocalStorage.PREF_CID, "CID-T")
        login = TestSupport.launch(LoginActivity::class.java)
    }

    @After
    fun tearDown() = server.stop()

    private fun signIn(email: String, password: String) {
        login.findViewById<EditText>(R.id.edtEmailAddress).setText(email)
        login.findViewById<EditText>(R.id.edtPassword).setText(password)
        login.findViewById<View>(R.id.btnLogin).performClick()
    }

    /**
     * Polls until the given text is the latest toast, using the text as the failure message.
     */
    private fun toast(text: String) = assertTrue(text, TestSupport.settle { TestSupport.lastToast() == text })

    @Test
    fun signInSavesTheOrdersAndOpensHome() {
        signIn("agent@brimenix.test", "agent123")
        assertEquals(HomeActivity::class.java.name, TestSupport.nextStarted()?.component?.className)
        // The locally saved order ids must equal the server's AG-1 orders; both sides are sorted
        // so storage order does not matter.
        assertEquals(server.orders.values.filter { it.agentId == "AG-1" }.map { it.id }.sorted(),
            DbHelper(login).getOrdersList().mapNotNull { it.orderId }.sorted())
        // The token stored locally must map to AG-1 in the server's token table.
        assertEquals("AG-1", server.tokens[storage.getString(AppLocalStorage.PREF_USER_TOKEN)])
        assertEquals("AG-1", storage.getString(AppLocalStorage.PREF_USER_ID))
        assertTrue(login.isFinishing)
    }

    @Test
    fun fieldsAreCheckedInOrderBeforeAnyCall() {
        // Each attempt gets one check further. A blank-space password still counts as missing, and
        // the empty received list proves no call reached the server.
        signIn("", "")
        assertEquals("Please Enter Email Address", TestSupport.lastToast())
        signIn("agent.brimenix.test", "")
        assertEquals("Please Enter valid Email Address", TestSupport.lastToast())
        signIn("agent@brimenix.test", " ")
        assertEquals("Please Enter Password", TestSupport.lastToast())
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun refusedSignInsShowWhyAndStay() {
        signIn("agent@brimenix.test", "wrong")
        toast("Invalid email or password")
        signIn("idle@brimenix.test", "idle123")
        toast("account status is : INACTIVE")
        // After a refusal the latest dialog is closed, no activity starts within 1000 ms and no
        // orders are stored.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(TestSupport.nextStarted(1000))
        assertTrue(DbHelper(login).getOrdersList().isEmpty())
    }
}

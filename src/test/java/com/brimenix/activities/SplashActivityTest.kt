/*
 * Checks where SplashActivity routes on start-up, without the signed-in base the other tests use.
 * setUp starts a new stub server and a GPS-enabled device before each test, and tearDown stops the
 * server. Each test launches the splash and reads the next started activity: Login after a
 * first-start device registration, Home after a stored login succeeds, and Login when the stored
 * login fails or the account is inactive. The permission and GPS tests build the activity through
 * a controller, so that pause and resume run onResume again and show what is or is not asked a
 * second time.
 */
package com.brimenix.activities

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.brimenix.TestSupport
import com.brimenix.dbutils.DbHelper
import com.brimenix.fragments.all
import com.brimenix.stubserver.StubServer
import com.brimenix.utils.AppLocalStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * Assigned in setUp before every test, since each test needs its own server.
     */
    private lateinit var server: StubServer
    /**
     * A getter, so each use calls getInstance again rather than holding one reference.
     */
    private val storage get() = AppLocalStorage.getInstance(TestSupport.app)

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        // With GPS off the splash stops at the GPS dialog (see
        // gpsOffAsksToSwitchItOnAndGoesOnOnceItIs), so the other tests need it on.
        TestSupport.deviceWithGps()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun firstStartRegistersTheDeviceThenOpensLogin() {
        TestSupport.launch(SplashActivity::class.java)
        val next = TestSupport.nextStarted()
        assertEquals(LoginActivity::class.java.name, next?.component?.className)
        // Registration stores a non-empty CID, and the server holds a client under that same key.
        val cid = storage.getString(AppLocalStorage.PREF_CID)
        assertTrue(cid.isNotEmpty())
        assertTrue(server.clients.containsKey(cid))
    }

    /** The stored login signs in again, saves the orders and opens Home; every call carries the stored CID and Bearer token. */
    @Test
    fun storedLoginSignsInSavesOrdersAndOpensHome() {
        // The stored credentials come from signIn; deleting the orders next means any saved orders
        // must come from this launch.
        TestSupport.signIn()
        val db = DbHelper(TestSupport.app)
        db.deleteAllOrders()
        // Kept to prove that the launch got a new token rather than reusing the stored one.
        val oldToken = storage.getString(AppLocalStorage.PREF_USER_TOKEN)
        // Cleared so that only the splash's own requests are recorded.
        server.received.clear()
        TestSupport.launch(SplashActivity::class.java)
        assertEquals(HomeActivity::class.java.name, TestSupport.nextStarted()?.component?.className)
        // Only the orders assigned to agent AG-1 are saved.
        assertEquals(server.orders.values.filter { it.agentId == "AG-1" }.map { it.id }.sorted(),
            db.getOrdersList().mapNotNull { it.orderId }.sorted())

        val cid = storage.getString(AppLocalStorage.PREF_CID)
        val token = storage.getString(AppLocalStorage.PREF_USER_TOKEN)
        // The new token is stored and maps to AG-1 on the server.
        assertTrue(token != oldToken && server.tokens[token] == "AG-1")
        // Exactly two calls, in this order: token first, then the agent's orders.
        assertEquals(listOf("POST /oauth2/token", "GET /agents/AG-1/orders"), server.received.map { it.first })
        // The second element of each record holds its headers, read with getFirst; destructuring
        // relies on the two records asserted above.
        val (login, orders) = server.received.map { it.second }
        assertEquals(cid, login.getFirst("cid"))
        assertEquals(cid, orders.getFirst("cid"))
        assertEquals("Bearer $token", orders.getFirst("Authorization"))
    }

    @Test
    fun storedLoginThatFailsOrIsInactiveOpensLogin() {
        TestSupport.signIn()
        // A wrong stored password makes the silent sign-in fail.
        storage.setString(AppLocalStorage.PREF_PASSWORD, "wrong")
        TestSupport.launch(SplashActivity::class.java)
        assertEquals(LoginActivity::class.java.name, TestSupport.nextStarted()?.component?.className)

        // This account signs in, but its status is INACTIVE, so the splash toasts it and goes to
        // Login.
        storage.setString(AppLocalStorage.PREF_EMAIL, "idle@brimenix.test")
        storage.setString(AppLocalStorage.PREF_PASSWORD, "idle123")
        val splash = TestSupport.launch(SplashActivity::class.java)
        assertEquals(LoginActivity::class.java.name, TestSupport.nextStarted()?.component?.className)
        assertEquals("account status is : INACTIVE", TestSupport.lastToast())
        // The splash finishes and leaves its last dialog closed.
        assertTrue(splash.isFinishing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /** A refused location permission is not asked again each time the screen comes back, only on Retry. */
    @Test
    fun refusedLocationIsAskedAgainOnlyOnRetry() {
        // Denied before the activity is built, so setup itself makes the first request.
        shadowOf(TestSupport.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        val asked = shadowOf(splash).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions.single())
        // Delivers the refusal by hand, as the system would after the prompt.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        controller.pause().resume()
        // The same request object means resuming asked nothing new.
        assertSame(asked, shadowOf(splash).lastRequestedPermission)

        // Gives the Retry view time to appear before it is searched for by its text.
        TestSupport.settle(500)
        splash.window.decorView.all<TextView>().first { it.text.toString() == "Retry" }.performClick()
        // Retry makes a new request, so the last request is no longer the old one.
        assertNotSame(asked, shadowOf(splash).lastRequestedPermission)
    }

    @Test
    fun gpsOffAsksToSwitchItOnAndGoesOnOnceItIs() {
        val gps = shadowOf(TestSupport.app.getSystemService(LocationManager::class.java))
        // Turns the GPS provider off before setup, so the splash shows its dialog at once.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Your GPS seems to be disabled, you must enable it to enjoy our services",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button opens the location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, TestSupport.nextStarted()?.action)
        // No device registration happens while GPS is off.
        assertTrue(server.clients.isEmpty())

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Resuming checks GPS again; with it on, the splash registers exactly one client and opens
        // Login.
        controller.pause().resume()
        assertEquals(LoginActivity::class.java.name, TestSupport.nextStarted()?.component?.className)
        assertEquals(1, server.clients.size)
    }
}

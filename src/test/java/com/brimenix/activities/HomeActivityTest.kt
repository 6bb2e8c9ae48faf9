/*
 * Drives the signed-in HomeActivity under Robolectric against a stub server. The tests cover
 * dashboard counts and sync, the logout confirmation, the double-back exit, the screens the
 * dashboard opens, location-update cleanup, the card-reader lookup and the attendance fragment.
 * setUp starts the server, fixes a GPS device and signs in before launching Home, so the activity
 * starts with a server and a session in place; tearDown stops the server after each test. The
 * helpers read views by id from the launched activity. count() derives expected dashboard text
 * from the server's own order data.
 */
package com.brimenix.activities

import android.content.DialogInterface
import android.location.LocationManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.brimenix.R
import com.brimenix.TestSupport
import com.brimenix.dbutils.DbHelper
import com.brimenix.fragments.AttendanceFragment
import com.brimenix.fragments.DashBoardFragment
import com.brimenix.stubserver.StubServer
import com.brimenix.utils.AppLocalStorage
import com.brimenix.utils.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private lateinit var server: StubServer
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        TestSupport.deviceWithGps()
        TestSupport.signIn()
        home = TestSupport.launch(HomeActivity::class.java)
    }

    @After
    fun tearDown() = server.stop()

    private fun click(id: Int) = home.findViewById<View>(id).performClick()
    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()
    private fun shown() = home.supportFragmentManager.findFragmentById(R.id.mainFrame)
    /**
     * Counts the server's orders for agent AG-1 whose backend status is one of the given ones,
     * padded to two digits: three matches give "03", twelve give "12".
     */
    private fun count(vararg status: String) =
        "%02d".format(server.orders.values.count { it.agentId == "AG-1" && it.backendStatus in status })

    @Test
    fun dashboardCountsOrdersAndSyncRefetchesThem() {
        // The first two checks are the seeded starting values; after the status change below, the
        // expectations come from count(), so they follow the server data.
        assertEquals("06", text(R.id.txtCount))
        assertEquals("03", text(R.id.txtDOCount))
        // The change is made on the server only, so the dashboard can reflect it only after the
        // sync refetches; settle polls until the drop-off count catches up.
        server.orders["101"]!!.backendStatus = "SAMPLES_COLLECTED"
        click(R.id.txtSyncOrders)
        assertTrue(TestSupport.settle { text(R.id.txtDOCount) == count("SAMPLES_COLLECTED") })
        assertEquals(count("CONFIRMED", "AGENT_SCHEDULED"), text(R.id.txtCount))
        // Sync also writes the refetched backend status into the local database, not just the
        // counters.
        assertEquals("SAMPLES_COLLECTED", DbHelper(home).getOrder("101").orderBackendStatus)
    }

    @Test
    fun logoutAsksThenClearsTheStoreAndReturnsToSplash() {
        click(R.id.relLogout)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure you want to Logout", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The neutral button dismisses the dialog without logging out, so the stored user id must
        // survive.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        TestSupport.settle(500)
        assertFalse(dialog.isShowing)
        assertEquals("AG-1", AppLocalStorage.getInstance(home).getString(AppLocalStorage.PREF_USER_ID))
        click(R.id.relLogout)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button logs out: Splash is started, user id and CID are reset to empty
        // strings, and Home finishes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(SplashActivity::class.java.name, TestSupport.nextStarted()?.component?.className)
        assertEquals("", AppLocalStorage.getInstance(home).getString(AppLocalStorage.PREF_USER_ID))
        assertEquals("", AppLocalStorage.getInstance(home).getString(AppLocalStorage.PREF_CID))
        assertTrue(home.isFinishing)
    }

    @Test
    fun backTwiceWithinTheTimeLeaves() {
        // The first press only shows the toast. Sleeping 100 ms past BACK_PRESSED_TIME makes the
        // second press count as a new first press, so only the third press, inside the window of
        // the second, finishes.
        home.onBackPressed()
        assertEquals("Press once again to exit", TestSupport.lastToast())
        Thread.sleep(Constants.BACK_PRESSED_TIME + 100)
        home.onBackPressed()
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun dashboardOpensItsScreens() {
        // The shadow queues started intents in order, and each nextStartedActivity read takes the
        // oldest; Accept Payment starts nothing and only shows a toast.
        val started = shadowOf(home)
        click(R.id.txtOrderHistory)
        assertEquals(OrdersHistoryActivity::class.java.name, started.nextStartedActivity.component?.className)
        click(R.id.txtRoutes)
        assertEquals(MapRoutesActivity::class.java.name, started.nextStartedActivity.component?.className)
        click(R.id.linSampleCollections)
        assertEquals("0", started.nextStartedActivity.getStringExtra("orderStatus"))
        click(R.id.linDropOffs)
        assertEquals("1", started.nextStartedActivity.getStringExtra("orderStatus"))
        click(R.id.relAcceptPayment)
        assertEquals("Module Under Development", TestSupport.lastToast())
    }

    /** Home's location updates end with it. */
    @Test
    fun closingHomeEndsItsLocationUpdates() {
        // The shared static is reset before a second, separately controlled Home is built. Its own
        // instance must be registered with the LocationManager after setup and removed once it is
        // destroyed.
        HomeActivity.lastKnownLocation = null
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val locations = shadowOf(home.getSystemService(LocationManager::class.java))
        assertTrue(controller.get() in locations.locationUpdateListeners)
        controller.pause().stop().destroy()
        assertFalse(controller.get() in locations.locationUpdateListeners)
    }

    @Test
    fun deviceFindsNoCardReader() {
        click(R.id.txtDevice)
        // Waits up to 2000 ms for the toast, then expects no activity to start within a further
        // 500 ms.
        assertTrue(TestSupport.settle(2000) { TestSupport.lastToast() == "No card reader is attached" })
        assertNull(TestSupport.nextStarted(500))
    }

    @Test
    fun attendanceOpensInTheHomeFrameAndBackReturnsToTheDashboard() {
        // Attendance replaces the dashboard inside mainFrame and shows the signed-in email and
        // today's date in dd-MM-yyyy for the default locale.
        click(R.id.relAttendance)
        assertTrue(TestSupport.settle { shown() is AttendanceFragment })
        assertEquals("agent@brimenix.test", text(R.id.txtAgentName))
        assertEquals(SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date()), text(R.id.txtDate))
        // Back from the fragment returns to the dashboard instead of leaving, and the counts are
        // shown again.
        home.onBackPressed()
        assertTrue(TestSupport.settle { shown() is DashBoardFragment })
        assertFalse(home.isFinishing)
        assertEquals("06", text(R.id.txtCount))
    }
}

/*
 * Tests the map tab of the orders screen. Each order shown gets one marker and one detail card,
 * and selecting a marker or a card keeps the other in step. The date picker and range menu filter
 * both together, a card without a phone number reports that, and a refused permission is not asked
 * again. MapView.map waits for getMapAsync's callback, and Marker.width reads the icon bitmap
 * width that marks the selected marker. Extra orders are stored through DbHelper from JSON copies
 * of server order 101 before the tab opens.
 */
package com.brimenix.fragments

import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.support.v4.view.ViewPager
import android.view.MenuItem
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import com.brimenix.R
import com.brimenix.SignedInTest
import com.brimenix.TestSupport
import com.brimenix.dbutils.DbHelper
import com.brimenix.models.OrderModel
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.WeekFields
import java.util.Locale

/** The map a MapView hands out. */
internal fun MapView.map(): GoogleMap {
    // getMapAsync may answer later, so the callback fills this variable and settle waits for it;
    // the !! fails if it never came.
    var map: GoogleMap? = null
    getMapAsync { map = it }
    TestSupport.settle { map != null }
    return map!!
}

/** Marker sizes: the selected marker is drawn larger than the others. */
internal fun Marker.width() = icon!!.bitmap!!.width

@RunWith(RobolectricTestRunner::class)
class MapTabTest : SignedInTest() {

    /**
     * Tab 1 holds the map page of the "0" listing.
     */
    private fun mapTab(): View = openOrders("0", tab = 1).page<MapLocationsFragmentVpComplex>().view!!

    /** Taps a popup menu's item, as the agent does. */
    private fun tapPopupItem(title: String) {
        // Lets the popup appear first; it lives in its own window, not in the activity's.
        TestSupport.settle(300)
        val windows = WindowManagerGlobal.getInstance()
        // The last root view registered with WindowManagerGlobal is taken as the popup, and its
        // first ListView holds the menu items.
        val list = windows.viewRootNames.map { windows.getRootView(it) }.last().all<ListView>().first()
        // first throws if no item has [title].
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == title }
        // Clicks with the item's own view, position and id, as a touch would.
        list.performItemClick(list.adapter.getView(at, null, list), at, list.adapter.getItemId(at))
        TestSupport.settle(300)
    }

    @Test
    fun oneMarkerAndPagePerOrderFollowingEachOther() {
        val root = mapTab()
        val map = root.findViewById<MapView>(R.id.locationsMap).map()
        val pager = root.findViewById<ViewPager>(R.id.vp_details)
        // The tab starts on today's pending orders.
        val today = server.orders.values.filter { it.backendStatus in PENDING && it.date == LocalDate.now() }
        TestSupport.settle { map.markers.isNotEmpty() }
        TestSupport.settle(300)
        assertEquals(today.size, map.markers.size)
        assertEquals(today.size, pager.adapter!!.count)

        // Destructuring needs at least two markers, so the fixtures must have two pending orders
        // today.
        val (first, second) = map.markers
        // A marker click moves the pager to that order's card, and the selected marker's icon
        // becomes the wider one.
        map.clickMarker(second)
        assertEquals(1, pager.currentItem)
        assertTrue(second.width() > first.width())
        // Paging moves the larger icon back to the marker of the card on show.
        pager.currentItem = 0
        assertTrue(first.width() > second.width())
        pager.currentItem = 1
        assertTrue(second.width() > first.width())

        // Tapping the map hides the cards; tapping again brings them back.
        map.clickMap(LatLng(0.0, 0.0))
        assertEquals(View.GONE, pager.visibility)
        map.clickMap(LatLng(0.0, 0.0))
        assertEquals(View.VISIBLE, pager.visibility)
    }

    @Test
    fun datePickerAndRangeMenuChangeTheOrdersShown() {
        // A pending order on the 10th of last month must stay out of this month and this week.
        val earlier = LocalDate.now().minusMonths(1).withDayOfMonth(10)
        val json = server.orderJson(server.orders["101"]!!)
        json.addProperty("id", "900")
        json.addProperty("sampleCollectionFromTime", String.format("%02d-%02d-%d", 10, earlier.monthValue, earlier.year))
        DbHelper(TestSupport.app).addOrderModelItem(OrderModel(json))

        val root = mapTab()
        val map = root.findViewById<MapView>(R.id.locationsMap).map()
        val pager = root.findViewById<ViewPager>(R.id.vp_details)
        val pending = server.orders.values.filter { it.backendStatus in PENDING }
        // Markers and cards must both equal the number of pending orders whose date passes
        // [dates].
        fun expect(dates: (LocalDate) -> Boolean) {
            val count = pending.count { dates(it.date) }
            assertEquals(count, map.markers.size)
            assertEquals(count, pager.adapter!!.count)
        }

        val day = server.orders["104"]!!.date
        root.findViewById<View>(R.id.txtFilterByDate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months run from 0, hence monthValue - 1.
        picker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.settle(300)
        expect { it == day }

        val range = root.findViewById<TextView>(R.id.txtRange)
        range.performClick()
        tapPopupItem("This Month")
        // The range label takes the chosen title.
        assertEquals("This Month", range.text.toString())
        // Only the month is compared, and last month's order differs in it, even across a year's
        // turn.
        expect { it.month == LocalDate.now().month }

        range.performClick()
        tapPopupItem("This Week")
        // The week starts on the default locale's first day, such as Sunday in the US, and runs
        // seven days.
        val weekStart = LocalDate.now().with(WeekFields.of(Locale.getDefault()).dayOfWeek(), 1)
        expect { !it.isBefore(weekStart) && !it.isAfter(weekStart.plusDays(6)) }

        range.performClick()
        tapPopupItem("Today")
        expect { it == LocalDate.now() }
    }

    /** Call on a card whose customer has no phone number says so instead of calling. */
    @Test
    fun callOnACardWithoutAPhoneSaysSo() {
        val json = server.orderJson(server.orders["101"]!!)
        json.addProperty("id", "901")
        json.addProperty("sampleCollectionFromTime", LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")))
        // The customer loses its phone and gets a name to find its card by.
        json.getAsJsonObject("customer").apply { remove("phone"); addProperty("firstName", "Nophone") }
        DbHelper(TestSupport.app).addOrderModelItem(OrderModel(json))
        val tab = openOrders("0", tab = 1).page<MapLocationsFragmentVpComplex>()
        val pager = tab.view!!.findViewById<ViewPager>(R.id.vp_details)
        // Cards are child fragments, so the one shown is found by its name text.
        fun card() = tab.childFragmentManager.fragments.mapNotNull { it.view }.firstOrNull { it.text(R.id.txtName).startsWith("Nophone") }
        // ViewPager only builds pages near the current one, so the test steps through pages until
        // the card exists.
        for (page in 0 until pager.adapter!!.count) {
            pager.currentItem = page
            if (TestSupport.settle(300) { card() != null }) break
        }
        card()!!.findViewById<View>(R.id.imgCall).performClick()
        assertEquals("Number Blank", TestSupport.lastToast())
        // No dialer or other activity is started.
        assertNull(shadowOf(TestSupport.app).nextStartedActivity)
    }

    /** A refused location permission that is not to be asked again is not asked again at once. */
    @Test
    fun refusedLocationIsNotAskedAgainAtOnce() {
        // Denied before the tab opens, so opening it makes the request.
        shadowOf(TestSupport.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = openOrders("0", tab = 1)
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The same request object means the refusal did not trigger an immediate new request.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }
}

/*
 * Tests the map routes screen. It checks a marker and a pager page per pending order, a route
 * polyline from the agent's GPS fix to the selected order, a wider marker for the selected order,
 * and that a failing step leaves the rest working. setUp fixes the device GPS at the agent
 * coordinates, signs in and clears the shared HomeActivity.lastKnownLocation before each test.
 * route() rebuilds the polyline the tests expect, so point-by-point comparison needs no hard-coded
 * coordinates.
 */
package com.brimenix.activities

import android.support.v4.view.ViewPager
import com.brimenix.R
import com.brimenix.TestSupport
import com.brimenix.fragments.PENDING
import com.brimenix.fragments.map
import com.brimenix.fragments.width
import com.brimenix.stubserver.StubServer
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapRoutesActivityTest {

    private lateinit var server: StubServer
    private val agent = LatLng(12.9716, 77.5946)

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        TestSupport.deviceWithGps(agent.latitude, agent.longitude)
        TestSupport.signIn()
        HomeActivity.lastKnownLocation = null
    }

    @After
    fun tearDown() = server.stop()

    /** The replacement's route: along the start's latitude, then along the end's longitude, five points a leg. */
    private fun route(from: LatLng, to: LatLng): List<LatLng> {
        // Two legs meet at the corner (start latitude, end longitude), and each leg gives five
        // points at fractions 0, 1/4, 1/2, 3/4 and 1, for ten points with the corner listed twice.
        // From (0,0) to (4,8), the first leg has longitudes 0, 2, 4, 6, 8 at latitude 0 and the
        // second has latitudes 0 to 4 at longitude 8.
        val corner = LatLng(from.latitude, to.longitude)
        return listOf(from to corner, corner to to).flatMap { (a, b) ->
            (0..4).map { LatLng(a.latitude + (b.latitude - a.latitude) * it / 4, a.longitude + (b.longitude - a.longitude) * it / 4) }
        }
    }

    @Test
    fun pendingOrdersAsMarkersAndPagesWithTheRouteFromTheAgent() {
        val activity = TestSupport.launch(MapRoutesActivity::class.java)
        val map = activity.findViewById<MapView>(R.id.locationsMap).map()
        val pager = activity.findViewById<ViewPager>(R.id.vp_details)
        // Waiting for the first route ensures markers and pages are in place before they are
        // counted. The agent's own "Current Location" marker is left out of the order markers.
        TestSupport.settle { map.polylines.isNotEmpty() }
        val orders = map.markers.filter { it.title != "Current Location" }
        val pending = server.orders.values.count { it.backendStatus in PENDING }
        assertEquals(pending, orders.size)
        assertEquals(pending, pager.adapter!!.count)

        // Paging to the second order draws the route from the agent's fix to it, in place of the first.
        pager.currentItem = 1
        val expected = route(agent, orders[1].position)
        // Polls until exactly one polyline of the expected length starts at the agent, so the
        // earlier route must have been replaced, not added to.
        TestSupport.settle { map.polylines.singleOrNull()?.points?.let { it.size == expected.size && Math.abs(it[0].latitude - agent.latitude) < 1e-5 } == true }
        val points = map.polylines.single().points
        for ((want, got) in expected.zip(points)) {
            assertEquals(want.latitude, got.latitude, 1e-5)
            assertEquals(want.longitude, got.longitude, 1e-5)
        }
        // The selected order's marker is drawn wider than the others.
        assertTrue(orders[1].width() > orders[0].width())

        // The first order's marker brings its page back.
        map.clickMarker(orders[0])
        assertEquals(0, pager.currentItem)
        assertTrue(orders[0].width() > orders[1].width())
    }

    /** A page chosen before the map is ready, a tap on the agent's own marker and a route that cannot
     *  be fetched each fail alone: later taps and pages still work. */
    @Test
    fun aStepThatFailsLeavesMarkersAndPagesWorking() {
        // The activity is driven step by step so that a page can be chosen after create, before
        // start and resume have readied the map.
        val controller = Robolectric.buildActivity(MapRoutesActivity::class.java).create()
        val pager = controller.get().findViewById<ViewPager>(R.id.vp_details)
        pager.currentItem = 1
        val activity = controller.start().resume().visible().get()
        val map = activity.findViewById<MapView>(R.id.locationsMap).map()
        TestSupport.settle { map.polylines.isNotEmpty() && map.markers.any { it.title == "Current Location" } }
        val orders = map.markers.filter { it.title != "Current Location" }

        // A tap on the agent's marker must not stop the next marker tap from selecting its page.
        map.clickMarker(map.markers.first { it.title == "Current Location" })
        map.clickMarker(orders[2])
        assertEquals(2, pager.currentItem)
        pager.currentItem = 0
        assertTrue(orders[0].width() > orders[2].width())

        TestSupport.settle(1000)
        // With the server stopped, fetching the route for the next page fails and the previous
        // route is removed, leaving no polyline.
        server.stop()
        pager.currentItem = 1
        assertTrue(TestSupport.settle { map.polylines.isEmpty() })
    }
}

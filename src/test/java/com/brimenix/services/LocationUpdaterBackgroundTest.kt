/*
 * Robolectric tests for the LocationUpdaterBackground service, using the signed-in stub server
 * from SignedInTest. Launching HomeActivity must start the service in the foreground. Simulated
 * GPS fixes must then reach the server as one tracking record per agent: a POST creates it and
 * later fixes PUT to it. Fixes are tracked only while an agent is signed in and until a stop
 * action arrives. The seconds counter gives each fix a later elapsed time than the one before.
 */
package com.brimenix.services

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.brimenix.SignedInTest
import com.brimenix.TestSupport
import com.brimenix.activities.HomeActivity
import com.brimenix.utils.AppLocalStorage
import com.brimenix.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocationUpdaterBackgroundTest : SignedInTest() {

    /**
     * JUnit makes a new instance for each test, so each test's fixes start again at 10 s, then 20
     * s, and so on.
     */
    private var seconds = 0L

    /** A GPS fix, each one 10 s after the one before. */
    private fun fix(lat: Double, lng: Double) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = lat
        location.longitude = lng
        location.time = System.currentTimeMillis()
        seconds += 10
        // Elapsed time only goes up, so each fix is newer than the last one.
        location.elapsedRealtimeNanos = TimeUnit.SECONDS.toNanos(seconds)
        shadowOf(TestSupport.app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    private fun startedByHome(): Intent {
        TestSupport.launch(HomeActivity::class.java)
        val intent = shadowOf(TestSupport.app).nextStartedService
        // Home must have started this service with the start-foreground action.
        assertEquals(LocationUpdaterBackground::class.java.name, intent.component?.className)
        assertEquals(Constants.STARTFOREGROUND_ACTION, intent.action)
        return intent
    }

    @Test
    fun homeStartsTrackingAndFixesCreateThenUpdateOneRecord() {
        // Creates the service and delivers Home's intent with start id 1.
        val service = Robolectric.buildService(LocationUpdaterBackground::class.java, startedByHome()).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        fix(12.9716, 77.5946)
        assertTrue(TestSupport.settle { server.trackingRecords.size == 1 })
        val id = server.trackingRecords.keys.single()
        fix(12.9816, 77.6046)
        // The same record's latitude changing shows the second fix was sent as an update.
        assertTrue(TestSupport.settle { server.trackingRecords[id]!!.get("latitude").asDouble == 12.9816 })
        assertEquals(1, server.trackingRecords.size)
        assertEquals("AG-1", server.trackingRecords[id]!!.get("agentId").asString)
        assertEquals(77.6046, server.trackingRecords[id]!!.get("longitude").asDouble, 0.0)
        // Only tracking requests, in the order sent: one create, then one update of that record.
        assertEquals(listOf("POST /agent-tracking", "PUT /agent-tracking/$id"),
            server.received.map { it.first }.filter { it.contains("tracking") })
    }

    @Test
    fun fixesFollowTheSignedInAgentUntilStopped() {
        val intent = startedByHome()
        val controller = Robolectric.buildService(LocationUpdaterBackground::class.java, intent).create().startCommand(0, 1)
        fix(12.9716, 77.5946)
        assertTrue(TestSupport.settle { server.trackingRecords.size == 1 })
        // Clearing local storage removes the sign-in, so the next fix must change nothing on the
        // server.
        AppLocalStorage.getInstance(TestSupport.app).clear()
        fix(12.9816, 77.6046)
        TestSupport.settle(1000)
        assertEquals(12.9716, server.trackingRecords.values.single().get("latitude").asDouble, 0.0)

        // AG-2 is made active so that its sign-in succeeds; its fix then needs a second record
        // rather than an update of AG-1's.
        server.agents["AG-2"]!!.accountStatus = "ACTIVE"
        TestSupport.signIn("idle@brimenix.test", "idle123")
        fix(12.9916, 77.6146)
        assertTrue(TestSupport.settle { server.trackingRecords.values.any { it.get("agentId").asString == "AG-2" } })
        assertEquals(2, server.trackingRecords.size)

        // Sends the same intent again with the stop action, as start id 2, and the service must
        // then stop itself.
        controller.withIntent(Intent(intent).setAction(Constants.STOPFOREGROUND_ACTION)).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        fix(13.0016, 77.6246)
        TestSupport.settle(1000)
        // Only the first and third fixes are kept: the second came while signed out, and the
        // fourth came after the stop.
        assertEquals(listOf(12.9716, 12.9916), server.trackingRecords.values.map { it.get("latitude").asDouble })
    }
}

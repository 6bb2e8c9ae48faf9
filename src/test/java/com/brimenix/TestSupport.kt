package com.brimenix

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.brimenix.dbutils.DbHelper
import com.brimenix.models.OrderModel
import com.brimenix.stubserver.StubServer
import com.brimenix.utils.AppLocalStorage
import com.brimenix.utils.Constants
import com.brimenix.utils.StaticUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * What the tests share: a fresh web-services replacement per test, pointed at by the app's own
 * setting, the device's part (location permission, GPS, a fix), and waiting for the app to settle.
 */
object TestSupport {

    val app get() = RuntimeEnvironment.getApplication()

    /** Starts a fresh replacement server and rebuilds the app's Retrofit clients against it. */
    fun startServer(): StubServer {
        val server = StubServer()
        server.start(0)
        System.setProperty("brimenix.server", server.baseUrl)
        BaseApplication.RetrofitInitialization.initRetrofit(app)
        return server
    }

    /** The device's part: location permission granted, GPS on, a last known fix. */
    fun deviceWithGps(lat: Double = 12.9716, lng: Double = 77.5946) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = lat
        fix.longitude = lng
        fix.time = System.currentTimeMillis()
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /** Runs the main looper (and its delayed posts) until [done] holds or the time runs out. */
    fun settle(timeoutMs: Long = 10_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Settles until the app starts another activity, and returns that intent (or null). */
    fun nextStarted(timeoutMs: Long = 10_000): android.content.Intent? {
        var next: android.content.Intent? = null
        settle(timeoutMs) { next = shadowOf(app).nextStartedActivity; next != null }
        return next
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * A signed-in agent as SplashActivity and LoginActivity leave it: a client registered, the
     * agent signed in with the app's own Retrofit clients, the answers stored as they store them,
     * and the agent's orders saved to SQLite.
     */
    fun signIn(email: String = "agent@brimenix.test", password: String = "agent123") {
        val storage = AppLocalStorage.getInstance(app)
        val client = BaseApplication.wsClientListenerSSO
            .createClient(StaticUtils.getRequestBody(JSONObject().put("name", "test-device")))
            .execute().body()!!.asJsonObject
        storage.setString(AppLocalStorage.PREF_CID, client.get("id").asString)
        val login = BaseApplication.wsClientListenerSSO.loginOrGetAuthToken(
            storage.getString(AppLocalStorage.PREF_CID),
            StaticUtils.getRequestBody(JSONObject().put(Constants.EMAIL_ID, email).put(Constants.PASSWORD, password))
        ).execute().body()!!.asJsonObject
        storage.setString(AppLocalStorage.PREF_EMAIL, email)
        storage.setString(AppLocalStorage.PREF_PASSWORD, password)
        storage.setString(AppLocalStorage.PREF_USER_ID, login.get("userId").asString)
        storage.setString(AppLocalStorage.PREF_USER_TOKEN, login.get("token").asString)
        storage.setString(AppLocalStorage.PREF_ACCOUNT_STATUS, login.get("accountStatus").asString)
        val orders = BaseApplication.wsClientListenerCommerce
            .getOrdersForAgent(login.get("userId").asString).execute().body()!!.asJsonObject
        val db = DbHelper(app)
        db.deleteAllOrders()
        for (order in orders.getAsJsonArray("data")) db.addOrderModelItem(OrderModel(order.asJsonObject))
    }

    fun <T : Activity> launch(type: Class<T>, intent: android.content.Intent? = null): T {
        val controller = if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)
        return controller.setup().get()
    }
}

/** A test against a fresh replacement server, with the agent signed in on a device with GPS. */
@RunWith(RobolectricTestRunner::class)
abstract class SignedInTest {
    lateinit var server: StubServer

    @Before
    fun startSignedIn() {
        server = TestSupport.startServer()
        TestSupport.deviceWithGps()
        TestSupport.signIn()
    }

    @After
    fun stopServer() = server.stop()
}

package com.brimenix.start

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brimenix.activities.SplashActivity
import com.brimenix.stubserver.StubServer
import com.brimenix.utils.AppLocalStorage
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command: starts the web-services replacement (stubs/server) on a free local port,
 * points the app at it with the "brimenix.server" setting and runs the app in its host,
 * Robolectric (see [StartScreen]).
 */
object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = StubServer()
        server.start(0)
        System.setProperty("brimenix.server", server.baseUrl)
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(StartScreen::class.java)
        result.failures.forEach { println(it.trace) }
        server.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * The host's part of a start: launches SplashActivity with BaseApplication, grants the location
 * permission and turns GPS on (the device's part), runs the main looper until the app settles,
 * follows each screen the app opens, then prints the screen reached and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var quietSince = System.currentTimeMillis()
        val deadline = quietSince + 30_000
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 3_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            val next = shadowOf(app).nextStartedActivity ?: continue
            val name = next.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, next).setup().get()
            quietSince = System.currentTimeMillis()
        }

        val root = activity.window.decorView
        println("Screen: " + activity.javaClass.simpleName)
        printTexts(root)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.parentFile.mkdirs()
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved " + png.absolutePath)
        println("Client id stored: " + AppLocalStorage.getInstance(app).getString(AppLocalStorage.PREF_CID))
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        when (view) {
            is EditText -> println("  [field] " + (view.text.toString().ifEmpty { view.hint ?: "" }))
            is TextView -> if (view.text.isNotBlank()) println("  " + view.text)
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}

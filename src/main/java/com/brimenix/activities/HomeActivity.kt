/*
 * Hosts the dashboard, starts a background location service and keeps a last known location shared
 * through the companion. onCreate checks fine location permission first: if it is granted,
 * getCurrentLocation runs at once; otherwise onRequestPermissionsResult runs it after the user
 * grants. getCurrentLocation registers this activity as a LocationListener, so later fixes arrive
 * in onLocationChanged until onDestroy unregisters it. On the dashboard, back must be pressed
 * twice within Constants.BACK_PRESSED_TIME to leave.
 */
package com.brimenix.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.View

import com.crashlytics.android.Crashlytics
import com.brimenix.R
import com.brimenix.fragments.DashBoardFragment
import com.brimenix.services.LocationUpdaterBackground
import com.brimenix.utils.AppLocalStorage
import com.brimenix.utils.Constants
import com.brimenix.utils.RuntimePermissionUtils
import com.brimenix.utils.StaticUtils

class HomeActivity : BaseActivity(), LocationListener {
    companion object {
        /**
         * Stays null until a provider returns a cached fix or an update arrives, and nothing in
         * this class clears it.
         */
        var lastKnownLocation: Location? = null
    }

    private var mLocationManager: LocationManager? = null

    private var backPressed: Long = 0
    private var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        checkPermissions()
        startLocationUpdaterService()
        initComponents()
        logUser()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
    }

    private fun startLocationUpdaterService() {
        val startIntent = Intent(this@HomeActivity, LocationUpdaterBackground::class.java)
        startIntent.action = Constants.STARTFOREGROUND_ACTION
        // From API 26 a service meant to run in the foreground is started with
        // startForegroundService, which then has to call startForeground soon after; older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent)
        } else {
            startService(startIntent)
        }
    }

    override fun onDestroy() {
        mLocationManager?.removeUpdates(this)
        super.onDestroy()
    }

    private fun stopLocationUpdaterService() {
        val stopIntent = Intent(this@HomeActivity, LocationUpdaterBackground::class.java)
        stopService(stopIntent)

        stopIntent.action = Constants.STOPFOREGROUND_ACTION
        startService(stopIntent)
    }

    private fun logUser() {
        Crashlytics.setUserIdentifier(AppLocalStorage.getInstance(this@HomeActivity).getString(AppLocalStorage.PREF_USER_ID))
        Crashlytics.setUserEmail(AppLocalStorage.getInstance(this@HomeActivity).getString(AppLocalStorage.PREF_EMAIL))
        Crashlytics.setUserName(AppLocalStorage.getInstance(this@HomeActivity).getString(AppLocalStorage.PREF_USER_ID))
    }

    private fun initComponents() {
        rootView = window.decorView.rootView
        setReferences()

        replaceFragmentWithoutAnimation(DashBoardFragment(), false)
    }

    /**
     * The !! throws if no fragment is attached to mainFrame, so this relies on initComponents
     * having added the dashboard.
     */
    private fun getCurrentFragment() = supportFragmentManager.findFragmentById(R.id.mainFrame)!!

    private fun setReferences() {

    }

    override fun onBackPressed() {
        if (getCurrentFragment() is DashBoardFragment) {
            // With a press at time t, a second press before t + BACK_PRESSED_TIME calls super and
            // leaves; a later one only shows the toast again, because backPressed is reset on
            // every dashboard press.
            if (backPressed + Constants.BACK_PRESSED_TIME > System.currentTimeMillis()) {
                super.onBackPressed()
            } else {
                StaticUtils.showSimpleToast(this@HomeActivity, "Press once again to exit")
            }
            backPressed = System.currentTimeMillis()
        } else {
            super.onBackPressed()
        }
    }

    private fun checkPermissions() {
        if (RuntimePermissionUtils.checkPermission(this@HomeActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            RuntimePermissionUtils.requestForPermission(this@HomeActivity, Manifest.permission.ACCESS_FINE_LOCATION, Constants.PERMISSION_LOCATION_SERVICES)
        } else {
            getCurrentLocation()
        }

    }

    /**
     * The lint warning is suppressed because both callers reach here only after the fine location
     * permission is granted.
     */
    @SuppressLint("MissingPermission")
    private fun getCurrentLocation() {

        if (mLocationManager == null) {
            this.mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        val isGPSEnabled = mLocationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetworkEnabled = mLocationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // The empty branches act only as a guard: when neither GPS nor network is enabled, the
        // method toasts and returns without registering for updates.
        if (isGPSEnabled!!) {
        } else if (isNetworkEnabled!!) {
        } else {
            StaticUtils.showSimpleToast(this@HomeActivity, "Error fetching location from the provider")
            return
        }

        if (isNetworkEnabled!!) {
            // Asks for updates at most every 60000 ms and only after a move of 10 metres, then
            // reads the provider's cached fix, which may be null.
            mLocationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10f, this)
            lastKnownLocation = mLocationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        }

        // Fall back to GPS when the network provider gave no fix
        if (lastKnownLocation == null) {
            // GPS is registered only when the network step left no fix, so when both providers are
            // enabled and a cached network fix exists, only network updates arrive.
            if (isGPSEnabled) {
                mLocationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10f, this)
                lastKnownLocation = mLocationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            Constants.PERMISSION_LOCATION_SERVICES -> {
                if (StaticUtils.isAllPermissionsGranted(grantResults)) {
                    getCurrentLocation()
                }
            }
        }
    }

    /**
     * Each fix from a registered provider replaces the shared value.
     */
    override fun onLocationChanged(location: Location?) {
        lastKnownLocation = location
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String?) {
    }

    override fun onProviderDisabled(provider: String?) {
    }
}

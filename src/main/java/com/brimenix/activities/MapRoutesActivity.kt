/*
 * Shows orders loaded from DbHelper as map markers, paired with a swipeable ViewPager of order
 * pages, and draws a driving route from the last known device location to the selected order.
 * Setup runs only once the fine location permission is held. initComponents wires up the MapView
 * and the pager, and getMapAsync later leads to onMapReady, which places one marker per order in
 * list order so that order index, marker index and page index all match. Selecting a page or
 * tapping a marker updates the other side through the shared syncSelection flag and the prevMarker
 * highlight. Routes are fetched by DownloadTask, which hands the raw response to ParserTask, which
 * then replaces the drawn polylines on the main thread.
 */
package com.brimenix.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.brimenix.R
import com.brimenix.adapters.OrdersMapAdapter
import com.brimenix.dbutils.DbHelper
import com.brimenix.models.OrderModel
import com.brimenix.utils.Constants
import com.brimenix.utils.DirectionsJSONParser
import com.brimenix.utils.JavaUtilsSud
import com.brimenix.utils.RuntimePermissionUtils
import com.brimenix.utils.StaticUtils
import com.brimenix.utils.views.AppTextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.GeoDataClient
import com.google.android.gms.location.places.PlaceDetectionClient
import com.google.android.gms.location.places.Places
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import org.json.JSONObject

class MapRoutesActivity : BaseActivity(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ActivityCompat.OnRequestPermissionsResultCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, View.OnClickListener {

    /**
     * Fallback point used when neither HomeActivity nor the fused location client supplies a
     * location; it is also the camera target when the location lookup fails.
     */
    private val defaultLocation = LatLng(17.4451, 78.3767)
    private lateinit var dbHelper: DbHelper
    private val DEFAULT_ZOOM = 12f
    /**
     * Origin of every route request; it starts as the shared HomeActivity.lastKnownLocation or the
     * fallback, and is replaced only when getDeviceLocation succeeds.
     */
    private var mLastKnownLocation: Location? = null
    private var mPlaceDetectionClient: PlaceDetectionClient? = null
    private var mGeoDataClient: GeoDataClient? = null
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * Holds the bundle from onCreate while the permission request is pending, so initComponents
     * can still pass it to MapView.onCreate later; onSaveInstanceState also overwrites it.
     */
    var savedInstanceState: Bundle? = null
    private var mViewPager: ViewPager? = null
    private var txtBack: AppTextView? = null
    /**
     * Markers kept in the same order as orderArrayList, so index i is the marker for page i.
     */
    var mMarkerList: ArrayList<Marker>? = null
    private var orderArrayList: ArrayList<OrderModel>? = null
    private var mAdapterOrders: OrdersMapAdapter? = null
    var mMapView: MapView? = null
    /**
     * Route polylines currently on the map, removed before each new route is drawn.
     */
    var polyLinesList: ArrayList<Polyline>? = null
    var myMap: GoogleMap? = null
    /**
     * True while no selection is being passed between map and pager; each listener clears it while
     * it updates the other side and sets it back when done, including on failure.
     */
    private var syncSelection = true
    /**
     * Marker currently shown with the selected icon, or null before the first selection.
     */
    private var prevMarker: Marker? = null
    private var rootView:View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_map_routes)
        rootView = window.decorView.rootView

        //google maps
        if (HomeActivity.lastKnownLocation == null) {
            // Falls back to defaultLocation and stores it in HomeActivity.lastKnownLocation, which
            // getDeviceLocation overwrites once a real location arrives.
            mLastKnownLocation = Location("")
            mLastKnownLocation!!.latitude = defaultLocation.latitude
            mLastKnownLocation!!.longitude = defaultLocation.longitude
            HomeActivity.lastKnownLocation=mLastKnownLocation
        } else {
            mLastKnownLocation = HomeActivity.lastKnownLocation
        }

        mMarkerList = ArrayList()
        orderArrayList = ArrayList()
        polyLinesList = ArrayList()
        dbHelper = DbHelper(this@MapRoutesActivity)
        // The order of this list fixes the page and marker indices for the whole screen; only
        // orders with status "0" are loaded.
        orderArrayList?.addAll(dbHelper.ordersListBasedOnStatusOnly("0"))

        // Without the permission, checkPermission has already sent the request, so the bundle is
        // kept for onRequestPermissionsResult to finish setup.
        if (checkPermission()) {
            initComponents(savedInstanceState)
        } else
            this.savedInstanceState = savedInstanceState

    }

    private fun initComponents(savedInstanceState: Bundle?) {
        setReferences(savedInstanceState)
    }

    private fun setReferences(savedInstanceState: Bundle?) {

        //google map initialisation
        MapsInitializer.initialize(this)
        mMapView = findViewById(R.id.locationsMap)
        // The MapView must receive the activity's lifecycle calls; this is the first of them, and
        // the later overrides forward the rest only once mMapView is set.
        mMapView!!.onCreate(savedInstanceState)
        // Construct a GeoDataClient.
        mGeoDataClient = Places.getGeoDataClient(this, null)
        // Construct a PlaceDetectionClient.
        mPlaceDetectionClient = Places.getPlaceDetectionClient(this, null)
        // Construct a FusedLocationProviderClient.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        mViewPager = findViewById(R.id.vp_details)
        txtBack = findViewById(R.id.txtBack)
        setListeners()

    }

    private fun setListeners() {

        txtBack!!.setOnClickListener(this)
        // onMapReady runs asynchronously after this, and the markers and the first route are built
        // there rather than here.
        mMapView!!.getMapAsync(this)
        // Side padding with clipToPadding false lets neighbouring pages show at the edges, and the
        // page margin separates them.
        mViewPager?.setPadding(16, 0, 16, 0)
        mViewPager?.setClipToPadding(false)
        mViewPager?.setPageMargin(8)
        // Setting custom PagerAdapter to the viewPager
        mAdapterOrders = OrdersMapAdapter(supportFragmentManager, orderArrayList!!,
                this)
        // The map is not ready yet, so mMarkerList stays empty until setUpViewPager fills it.
        mViewPager?.setAdapter(mAdapterOrders)
        mAdapterOrders?.notifyDataSetChanged()

        // Moves the map to the selected order, highlights its marker and draws the route to it
        mViewPager?.setOffscreenPageLimit(2)
        mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Marker taps clear syncSelection before setting currentItem, so the page selection that causes
            // is skipped here and does not move the camera or request a route a second time.
            override fun onPageSelected(position: Int) {
                try {
                    if (syncSelection) {
                        syncSelection = false
                        val orderModel = orderArrayList?.get(position)
                        // Example: a geoLocationLat of "12.5" and a blank geoLocationLong give
                        // LatLng(12.5, 0.0); an unparseable value is treated like a blank one, so
                        // that axis falls back to 0.0 for both the camera and the route.
                        var lat = 0.0
                        var lng = 0.0
                        try {
                            if (!TextUtils.isEmpty(orderModel?.sampleCollectionAddress?.geoLocationLat))
                                lat = java.lang.Double.parseDouble(orderModel?.sampleCollectionAddress?.geoLocationLat)
                        } catch (e: Exception) {
                        }
                        try {
                            if (!TextUtils.isEmpty(orderModel?.sampleCollectionAddress?.geoLocationLong))
                                lng = java.lang.Double.parseDouble(orderModel?.sampleCollectionAddress?.geoLocationLong)
                        } catch (e: Exception) {
                        }
                        val latLng = LatLng(lat, lng)
                        if (myMap != null)
                            myMap!!.moveCamera(CameraUpdateFactory
                                    .newLatLngZoom(latLng, DEFAULT_ZOOM))
                        // Relies on marker i belonging to order i; if onMapReady has not run yet
                        // the list is empty, get throws, and the outer catch handles it.
                        val marker = mMarkerList?.get(position)
                        // The previous marker is reset first, so selecting the marker that is
                        // already highlighted leaves it plain, because the check below then fails.
                        prevMarker?.setIcon(StaticUtils.bitmapDescriptorFromVector(this@MapRoutesActivity, R.drawable.ic_marker))
                        if (marker != prevMarker) {
                            marker?.setIcon(StaticUtils.bitmapDescriptorFromVector(this@MapRoutesActivity, R.drawable.ic_marker_selected))
                            prevMarker = marker
                        }
                        prevMarker = marker
                        syncSelection = true

                        //draw path code
                        val url = StaticUtils.getDirectionsUrl(LatLng(mLastKnownLocation!!.latitude, mLastKnownLocation!!.longitude), latLng)
                        DownloadTask().execute(url)

                    } else {
                        // Reached when the page change came from onMarkerClick, which has already
                        // updated the marker and the camera.
                        Log.i("", position.toString() + "")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Restores the flag so that a failed selection does not leave both listeners
                    // disabled.
                    syncSelection = true
                }
            }
        })
    }

    /**
     * Called when the map is ready to be used; sets up the location UI, the device location
     * and the order markers.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        myMap = googleMap

        // The order matters. getDeviceLocation clears the map at once, so it must run before
        // setUpViewPager adds the order markers, or they would be wiped. updateLocationUI hides
        // the my-location button, setUpViewPager shows it again, and the location callback may
        // hide it once more.
        updateLocationUI()
        getDeviceLocation()
        setUpViewPager()

    }

    private fun setUpViewPager() {
        myMap?.setOnMarkerClickListener(this)
        myMap?.setOnMapClickListener(this)

        // updateLocationUI already tried to enable the location layer without checking; here it is
        // enabled only when the permission check passes.
        if (RuntimePermissionUtils.checkPermission(this@MapRoutesActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            myMap?.setMyLocationEnabled(true)
        }
        myMap?.getUiSettings()?.setMyLocationButtonEnabled(true)

        // Rebuilds the adapter over the same orderArrayList now that the map exists.
        mAdapterOrders = OrdersMapAdapter(supportFragmentManager, orderArrayList!!,
                this)
        mViewPager?.setAdapter(mAdapterOrders)

        try {

            // Markers are added in list order, so the i-th marker added matches page i; the
            // snippet also stores that index as text.
            for (i in 0 until orderArrayList!!.size) {
                val orderModel = orderArrayList?.get(i)
                var lat = 0.0
                var lng = 0.0

                try {
                    if (!TextUtils.isEmpty(orderModel?.sampleCollectionAddress?.geoLocationLat))
                        lat = java.lang.Double.parseDouble(orderModel?.sampleCollectionAddress?.geoLocationLat)
                } catch (e: Exception) {
                }
                try {
                    if (!TextUtils.isEmpty(orderModel?.sampleCollectionAddress?.geoLocationLong))
                        lng = java.lang.Double.parseDouble(orderModel?.sampleCollectionAddress?.geoLocationLong)
                } catch (e: Exception) {
                }
                val latLng = LatLng(lat, lng)
                val markerOptions = MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.snippet(i.toString());
                val marker = myMap?.addMarker(markerOptions)
                marker?.setIcon(StaticUtils.bitmapDescriptorFromVector(this, R.drawable.ic_marker))
                // A null map makes this line throw, and the outer catch swallows the error
                // silently, so the remaining markers, the first camera move and the first route
                // are all skipped.
                mMarkerList?.add(marker!!)

            }

            // The first page is already showing without onPageSelected being called, so its camera
            // move and route are done here; with no orders, the camera stays where
            // getDeviceLocation puts it and no route is requested.
            if (orderArrayList!!.size > 0) {
                val orderModel = orderArrayList?.get(0)

                var lat = 0.0
                var lng = 0.0

                try {
                    if (!TextUtils.isEmpty(orderModel?.sampleCollectionAddress?.geoLocationLat))
                        lat = java.lang.Double.parseDouble(orderModel?.sampleCollectionAddress?.geoLocationLat)
                } catch (e: Exception) {
                }
                try {
                    if (!TextUtils.isEmpty(orderModel?.sampleCollectionAddress?.geoLocationLong))
                        lng = java.lang.Double.parseDouble(orderModel?.sampleCollectionAddress?.geoLocationLong)
                } catch (e: Exception) {
                }

                val latLng = LatLng(lat, lng)
                myMap?.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(latLng, DEFAULT_ZOOM))
                //draw path code
                val url = StaticUtils.getDirectionsUrl(LatLng(mLastKnownLocation!!.latitude, mLastKnownLocation!!.longitude), latLng)
                DownloadTask().execute(url)
            }
        } catch (e: Exception) {
        }

        mAdapterOrders?.notifyDataSetChanged()

    }

    /**
     * Gets the current location of the device, and positions the map's camera.
     */
    @SuppressLint("MissingPermission")
    private fun getDeviceLocation() {
        // Removes everything already on the map, including markers and polylines; onMapReady calls
        // this before the order markers are added.
        myMap?.clear()
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */
        val locationResult = mFusedLocationProviderClient!!.lastLocation
        locationResult.addOnCompleteListener(object : OnCompleteListener<Location> {
            override fun onComplete(task: Task<Location>) {
                // A task can succeed and still return a null location when none is available, so
                // both conditions are checked.
                if (task.isSuccessful && task.result != null) {
                    // Set the map's camera position to the current location of the device.
                    mLastKnownLocation = task.result
                    // Stores the new location in HomeActivity.lastKnownLocation, and later route
                    // requests in this activity start from it.
                    HomeActivity.lastKnownLocation=mLastKnownLocation
                    val latLng = LatLng(mLastKnownLocation!!.latitude,
                            mLastKnownLocation!!.longitude)
                    myMap!!.moveCamera(CameraUpdateFactory
                            .newLatLngZoom(latLng, DEFAULT_ZOOM))
                    // The green default marker sets the device position apart from the order
                    // markers, which use custom icons.
                    myMap!!.addMarker(MarkerOptions().position(latLng).title("Current Location").icon(
                            BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)))
                } else {
                    // On failure the camera goes to defaultLocation and the button is hidden, but
                    // mLastKnownLocation keeps its earlier value, so routes still start from that
                    // value.
                    myMap!!.moveCamera(CameraUpdateFactory
                            .newLatLngZoom(defaultLocation, DEFAULT_ZOOM))
                    myMap!!.uiSettings.isMyLocationButtonEnabled = false
                }
            }
        })

    }

    /**
     * Enables the my-location layer and hides the my-location button.
     */
    private fun updateLocationUI() {
        try {
            // Throws SecurityException when the permission is missing; the exception is caught and
            // logged so the activity keeps running.
            myMap!!.isMyLocationEnabled = true
            myMap!!.uiSettings.isMyLocationButtonEnabled = false
        } catch (e: SecurityException) {
            Log.e("Exception: %s", e.message)
        }

    }

    /**
     * Returns true when the permission is already granted; otherwise it sends the request and
     * returns false, leaving setup to onRequestPermissionsResult.
     */
    private fun checkPermission(): Boolean {
        if (RuntimePermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            RuntimePermissionUtils.requestForPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, Constants.PERMISSION_LOCATION_SERVICES)
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            Constants.PERMISSION_LOCATION_SERVICES -> {
                // Granted results are checked again against the current permission state before
                // setup runs; if the two disagree, the request is repeated.
                if (StaticUtils.isAllPermissionsGranted(grantResults)) {
                    if (RuntimePermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        RuntimePermissionUtils.requestForPermission(this, permissions, Constants.PERMISSION_LOCATION_SERVICES)
                    } else
                        initComponents(savedInstanceState)
                } else {
                    // A refusal shows a toast and asks again through checkPermission, so setup
                    // keeps waiting until the permission is granted.
                    StaticUtils.showToast(rootView!!,getString(R.string.permission_is_mandatory))
                    checkPermission()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        savedInstanceState = outState
        // mMapView is null until setup has run, so every lifecycle forwarder checks for null
        // first.
        if (mMapView != null) {
            if (RuntimePermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMapView!!.onSaveInstanceState(outState)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (mMapView != null) {
            mMapView!!.onPause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mMapView != null) {
            mMapView!!.onDestroy()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (mMapView != null) {
            mMapView!!.onLowMemory()
        }
    }

    override fun onResume() {
        super.onResume()
        if (mMapView != null) {
            if (RuntimePermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMapView!!.onResume()
            }
        }
    }

    /**
     * No GoogleApiClient is built in this class, so these connection callbacks are left empty.
     */
    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(i: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    /**
     * Switches the pager between visible and gone to give the map the full screen; onMarkerClick
     * always makes it visible again.
     */
    override fun onMapClick(latLng: LatLng?) {

        if (mViewPager != null) {
            if (mViewPager!!.getVisibility() == View.VISIBLE)
                mViewPager?.visibility = View.GONE
            else
                mViewPager?.visibility = View.VISIBLE
        }
    }

    /**
     * Clearing syncSelection makes onPageSelected ignore the page change caused by setting currentItem
     * below. Returning false keeps the map's default marker handling, so the info window and
     * camera centering still happen.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        try {
            if (syncSelection) {
                syncSelection = false
                mViewPager?.visibility = View.VISIBLE
                val markerId = marker?.getId()
                // Marker ids have the form "m<number>"; the number selects the page
                val position = markerId?.substring(1, markerId.length)
                val orderModel = orderArrayList?.get(position!!.toInt())
                // Setting currentItem triggers onPageSelected, which returns early because the
                // flag is cleared, so a marker tap moves the pager but requests no route.
                mViewPager?.currentItem = position!!.toInt()
                prevMarker?.setIcon(StaticUtils.bitmapDescriptorFromVector(this, R.drawable.ic_marker))
                if (marker != prevMarker) {
                    marker?.setIcon(StaticUtils.bitmapDescriptorFromVector(this, R.drawable.ic_marker_selected))
                    prevMarker = marker
                }
                prevMarker = marker
                // Keeps the current zoom level, whereas selecting a page resets the zoom to
                // DEFAULT_ZOOM.
                myMap?.moveCamera(CameraUpdateFactory.newLatLng(marker?.position))
                syncSelection = true
            }

        } catch (e: Exception) {
            e.printStackTrace()
            syncSelection = true
        }

        return false

    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.txtBack -> {
                onBackPressed()
            }
        }
    }

    private inner class DownloadTask : AsyncTask<String, Void, String>() {

        /**
         * Runs off the main thread. A failed download is logged and returns an empty string, which
         * ParserTask turns into an empty route list.
         */
        override fun doInBackground(vararg url: String): String {
            var data = ""
            try {
                data = JavaUtilsSud.downloadUrl(url[0])
            } catch (e: Exception) {
                Log.d("Background Task", e.toString())
            }
            return data
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // onPostExecute runs on the main thread, so parsing is chained into a second
            // background task instead of being done here.
            ParserTask().execute(result)
        }
    }

    private inner class ParserTask : AsyncTask<String, Int, List<List<HashMap<String, String>>>>() {

        /**
         * Returns an empty list when the response is not valid JSON or the parser throws.
         */
        override fun doInBackground(vararg jsonData: String): List<List<HashMap<String, String>>>? {
            var routes: List<List<HashMap<String, String>>>? = null
            try {
                // An empty or non-JSON response throws here, which produces the empty-list result.
                val jObject = JSONObject(jsonData[0])
                val parser = DirectionsJSONParser()
                routes = parser.parse(jObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return routes ?: emptyList()
        }

        /**
         * Runs on the main thread. Each polyline in polyLinesList is removed first, so an empty
         * result just clears the old route.
         */
        override fun onPostExecute(result: List<List<HashMap<String, String>>>) {
            for (polyline in polyLinesList!!) {
                polyline.remove()
            }

            var points: ArrayList<LatLng>
            var lineOptions: PolylineOptions? = null

            // Each inner list is one path of point maps with "lat" and "lng" string values; for
            // example {"lat":"12.5","lng":"77.1"} becomes LatLng(12.5, 77.1). A missing key or a
            // bad number throws, and only that path is dropped.
            for (i in result.indices) {
                try {
                    points = ArrayList<LatLng>()
                    lineOptions = PolylineOptions()

                    val path = result[i]

                    for (j in path.indices) {
                        val point = path[j]

                        val lat = java.lang.Double.parseDouble(point["lat"]!!)
                        val lng = java.lang.Double.parseDouble(point["lng"]!!)
                        val position = LatLng(lat, lng)
                        points.add(position)
                    }
                    lineOptions.addAll(points)
                    // Every path is drawn 12 pixels wide in red as a geodesic line.
                    lineOptions.width(12f)
                    lineOptions.color(Color.RED)
                    lineOptions.geodesic(true)
                    if (myMap != null && polyLinesList != null)
                        polyLinesList!!.add(myMap!!.addPolyline(lineOptions))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }
}

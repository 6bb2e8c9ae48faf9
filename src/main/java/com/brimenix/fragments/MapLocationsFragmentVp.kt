/*
 * Shows orders of one status as markers on a Google map, with a swipeable pager of order details
 * kept in step with the selected marker. onCreate reads the status argument and seeds a shared
 * last location. onCreateView runs the map and pager setup only once fine location permission is
 * held; otherwise it waits for onRequestPermissionsResult. setListeners loads the orders and
 * requests the map, and onMapReady then adds one marker per order in list order, so marker, order
 * and page share one index. Page swipes and marker taps both recolor markers and move the camera,
 * and syncSelection keeps each handler from redoing the other's work.
 */
package com.brimenix.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.support.v4.view.ViewPager
import com.brimenix.R
import com.brimenix.activities.HomeActivity
import com.brimenix.activities.OrdersDashboardActivity
import com.brimenix.adapters.OrdersMapAdapter
import com.brimenix.dbutils.DbHelper
import com.brimenix.models.OrderModel
import com.brimenix.utils.Constants
import com.brimenix.utils.RuntimePermissionUtils
import com.brimenix.utils.StaticUtils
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
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.util.Calendar

/**
 * A simple [Fragment] subclass.
 * Use the [MapLocationsFragmentVp.newInstance] factory method to
 * create an instance of this fragment.
 */
class MapLocationsFragmentVp : BaseFragment(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, ActivityCompat.OnRequestPermissionsResultCallback,
    GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {

    /**
     * Set from the host activity in onCreate; the cast throws for any other host, and the many
     * later !! uses rely on it being set.
     */
    private var mainActivity: OrdersDashboardActivity? = null
    private lateinit var dbHelper: DbHelper
    private var mAdapterOrders: OrdersMapAdapter? = null
    /**
     * Orders shown both as pages and as markers; index i here is page i and, after setUpViewPager,
     * marker i.
     */
    private var orderArrayList: ArrayList<OrderModel>? = null
    private lateinit var calendar: Calendar
    /**
     * Keeps the view-creation bundle when permission was missing, so initComponents can hand it to
     * MapView.onCreate after the grant.
     */
    private var savedInstanceState: Bundle? = null
    /**
     * Status filter taken from arguments; setListeners dereferences it with !!, so the fragment
     * must carry this argument, as newInstance provides.
     */
    private var orderStatus: String? = null

    private var rootView: View? = null
    private var myMap: GoogleMap? = null
    private var mMapView: MapView? = null

    private var mGeoDataClient: GeoDataClient? = null
    private var mPlaceDetectionClient: PlaceDetectionClient? = null
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null
    private var mLastKnownLocation: Location? = null
    /**
     * Fallback coordinates used when no shared last location exists yet.
     */
    private val defaultLocation = LatLng(17.4451, 78.3767)
    private var mViewPager: ViewPager? = null
    /**
     * Markers in the same order as orderArrayList; cleared and refilled on each onMapReady.
     */
    private var mMarkerList: ArrayList<Marker>? = null
    private val DEFAULT_ZOOM = 12f
    /**
     * True when no selection update is running; onPageSelected and onMarkerClick set it false
     * while they recolor markers.
     */
    private var syncSelection = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as OrdersDashboardActivity
        // check if we have arguments
        if (arguments != null && arguments!!.containsKey("orderStatus"))
            orderStatus = arguments!!.getString("orderStatus")

        // Reuses the location kept in HomeActivity; if there is none, a Location built from
        // defaultLocation is stored there as well, so later readers see the same fallback.
        if (HomeActivity.lastKnownLocation == null) {
            mLastKnownLocation = Location("")
            mLastKnownLocation!!.latitude = defaultLocation.latitude
            mLastKnownLocation!!.longitude = defaultLocation.longitude

            HomeActivity.lastKnownLocation = mLastKnownLocation
        } else {
            mLastKnownLocation = HomeActivity.lastKnownLocation
        }
        mMarkerList = ArrayList()
        orderArrayList = ArrayList()
        calendar = Calendar.getInstance()
        dbHelper = DbHelper(mainActivity!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_map_locations_vp, container, false)
        // Without permission, setup is deferred. checkPermission starts the request, and
        // onRequestPermissionsResult later calls initComponents with the saved bundle, while the
        // inflated view is returned without a map.
        if (checkPermission())
            initComponents(savedInstanceState)
        else
            this.savedInstanceState = savedInstanceState
        return rootView
    }

    private fun initComponents(savedInstanceState: Bundle?) {
        setReferences(savedInstanceState)
    }

    private fun setReferences(savedInstanceState: Bundle?) {
        // Initializes the maps library so camera updates and marker icon descriptors can be built
        // before the map is ready.
        MapsInitializer.initialize(mainActivity)
        mMapView = rootView?.findViewById(R.id.locationsMap)
        // MapView needs the fragment lifecycle forwarded by hand, starting with onCreate here;
        // onResume, onPause, onLowMemory and onDestroyView below forward the rest.
        mMapView!!.onCreate(savedInstanceState)

        mGeoDataClient = Places.getGeoDataClient(mainActivity!!, null)
        mPlaceDetectionClient = Places.getPlaceDetectionClient(mainActivity!!, null)
        // This is the client getDeviceLocation asks for the last known position.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mainActivity!!)
        mViewPager = rootView?.findViewById(R.id.vp_details)

        setListeners()
    }

    private fun setListeners() {
        orderArrayList?.clear()
        // Loads the orders matching orderStatus before the map is requested, so setUpViewPager in
        // onMapReady finds the list filled.
        orderArrayList?.addAll(dbHelper.ordersListBasedOnStatusOnly(orderStatus!!))
        // onMapReady arrives later; markers are only added there, so mMarkerList stays empty until
        // then.
        mMapView!!.getMapAsync(this)

        // Side padding with clipToPadding off lets neighbouring pages show at the edges; padding
        // and margin values are in pixels.
        mViewPager?.setPadding(16, 0, 16, 0)
        mViewPager?.clipToPadding = false
        // Sets the Page margin.....//
        mViewPager?.pageMargin = 8
        mAdapterOrders = OrdersMapAdapter(childFragmentManager, this.orderArrayList!!, mainActivity!!)
        mViewPager?.adapter = mAdapterOrders
        mAdapterOrders?.notifyDataSetChanged()
        // Keeps two pages on each side of the current one alive.
        mViewPager?.offscreenPageLimit = 2

        mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                try {
                    // syncSelection is false while onMarkerClick runs. Setting currentItem there calls back
                    // into this method, and the guard makes that nested call only log instead of
                    // moving the camera and recoloring markers.
                    if (syncSelection) {
                        syncSelection = false
                        // The pager's pages follow orderArrayList, so the page position picks the
                        // same order.
                        val model = orderArrayList?.get(position)
                        var lat = 0.0
                        var lng = 0.0

                        try {
                            lat =
                                if (TextUtils.isEmpty(model?.sampleCollectionAddress?.geoLocationLat)) 0.0 else model?.sampleCollectionAddress?.geoLocationLat!!.toDouble()
                        } catch (e: Exception) {
                            lat = 0.0
                        }

                        try {
                            // Longitude follows the same rule; on a parse error lng keeps its
                            // initial 0.0.
                            lng =
                                if (TextUtils.isEmpty(model?.sampleCollectionAddress?.geoLocationLong)) 0.0 else model?.sampleCollectionAddress?.geoLocationLong!!.toDouble()
                        } catch (e: Exception) {
                        }
                        val currentPlace = LatLng(lat, lng)
                        // Camera jumps, without animation, to the order at DEFAULT_ZOOM.
                        myMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            currentPlace,
                            DEFAULT_ZOOM
                        ))
                        // Marker index matches order index because setUpViewPager adds one marker
                        // per order in list order. If the map is not ready, mMarkerList is empty,
                        // get throws, and the outer catch drops the selection update but clears
                        // the guard again.
                        val previous = mMarkerList?.get(position)
                        // Every marker is first reset to the plain icon, then the one for this
                        // page alone gets the selected icon.
                        mMarkerList!!.let {
                            if (it.isNotEmpty()) {
                                for (marker in it) {
                                    marker.setIcon(
                                        StaticUtils.bitmapDescriptorFromVector(
                                            mainActivity!!,
                                            R.drawable.ic_marker
                                        )
                                    )
                                }
                            }
                        }
                        previous?.setIcon(
                            StaticUtils.bitmapDescriptorFromVector(
                                mainActivity!!,
                                R.drawable.ic_marker_selected
                            )
                        )
                        // Re-enabled here on the normal path; the outer catch does the same when
                        // anything throws, so the flag is not left false.
                        syncSelection = true
                    }else{
                        // Reached during the nested call from onMarkerClick; only the position is
                        // logged.
                        Log.i("", position.toString() + "")
                    }
                } catch (e: Exception) {
                    syncSelection = true
                }
            }
        })
    }

    /**
     * Order matters: getDeviceLocation clears the map before setUpViewPager adds markers. Its
     * location callback completes later and may move the camera away from the first marker.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        myMap = googleMap
        updateLocationUI()
        getDeviceLocation()
        myMap?.setOnMarkerClickListener(this)
        myMap?.setOnMapClickListener(this)
        // updateLocationUI hides the my-location button; when permission is held this turns it
        // back on.
        if (RuntimePermissionUtils.checkPermission(
                mainActivity!!, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            myMap?.isMyLocationEnabled = true
            myMap?.uiSettings?.isMyLocationButtonEnabled = true
        }
        // Must follow getDeviceLocation, since that call clears everything on the map.
        setUpViewPager()
    }

    private fun setUpViewPager() {
        // A new map (the view was made again) starts the marker list afresh.
        mMarkerList?.clear()
        try {
            var i = 0
            val size = orderArrayList!!.size
            // Each order gets a marker even without coordinates; such a marker sits at (0, 0),
            // which keeps marker index equal to order index.
            while (i < size) {
                val model = orderArrayList?.get(i)
                var lng = 0.0
                var lat = 0.0

                try {
                    lat =
                        if (TextUtils.isEmpty(model?.sampleCollectionAddress?.geoLocationLat)) 0.0 else model?.sampleCollectionAddress?.geoLocationLat!!.toDouble()
                } catch (e: Exception) {
                    lat = 0.0
                }

                try {
                    lng =
                        if (TextUtils.isEmpty(model?.sampleCollectionAddress?.geoLocationLong)) 0.0 else model?.sampleCollectionAddress?.geoLocationLong!!.toDouble()
                } catch (e: Exception) {
                }
                val locationLatLng = LatLng(lat, lng)
                val markerOptions = MarkerOptions()
                markerOptions.position(locationLatLng)
                // The snippet carries the list index as text.
                markerOptions.snippet(i.toString())
                val marker = myMap?.addMarker(markerOptions)
                marker?.setIcon(
                    StaticUtils.bitmapDescriptorFromVector(
                        mainActivity!!,
                        R.drawable.ic_marker
                    )
                )
                // If the map is null, marker is null and !! throws; the empty catch below then
                // stops the loop with fewer markers than orders.
                mMarkerList?.add(marker!!)
                i++
            }
            // The first marker is highlighted and centred to match the pager's initial page 0.
            if (mMarkerList!!.size > 0) {
                val marker = mMarkerList!![0]
                marker.setIcon(
                    StaticUtils.bitmapDescriptorFromVector(
                        mainActivity!!,
                        R.drawable.ic_marker_selected
                    )
                )
                val current =
                    LatLng(
                        marker.position!!.latitude,
                        marker.position!!.longitude
                    )
                myMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(current, DEFAULT_ZOOM))
            }

        } catch (e: Exception) {

        }
        // The adapter is rebuilt after the markers exist, so pages are recreated against the
        // loaded list.
        mAdapterOrders = OrdersMapAdapter(childFragmentManager, this.orderArrayList!!, mainActivity!!)
        mViewPager?.adapter = mAdapterOrders
        mAdapterOrders?.notifyDataSetChanged()
    }

    /**
     * Only reached through onMapReady, which follows initComponents, and that runs only once fine
     * location permission is held.
     */
    @SuppressLint("MissingPermission")
    private fun getDeviceLocation() {
        // Clears markers and other map content; onMapReady relies on this running before markers
        // are added.
        myMap?.clear()
        // Asynchronous. A failed task or null result (no cached fix) leaves mLastKnownLocation and
        // the camera unchanged; success also updates HomeActivity's shared location.
        mFusedLocationProviderClient!!.lastLocation.addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                // Set the map's camera position to the current location of the device.
                mLastKnownLocation = task.result
                HomeActivity.lastKnownLocation = task.result
                val current = LatLng(mLastKnownLocation!!.latitude, mLastKnownLocation!!.longitude)
                myMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(current, DEFAULT_ZOOM))
            }
        }
    }

    private fun updateLocationUI() {
        try {
            // Throws SecurityException without location permission; it is caught and logged, and
            // the map stays as it was.
            myMap!!.isMyLocationEnabled = true
            myMap!!.uiSettings.isMyLocationButtonEnabled = false
        } catch (e: SecurityException) {
            Log.e("Exception: %s", e.message!!)
        }
    }

    /**
     * Returns true when permission is held. Otherwise it starts a request through
     * requestForPermission and returns false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private fun checkPermission(): Boolean {
        if (RuntimePermissionUtils.checkPermission(
                mainActivity!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestForPermission(Manifest.permission.ACCESS_FINE_LOCATION, Constants.PERMISSION_LOCATION_SERVICES)
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == Constants.PERMISSION_LOCATION_SERVICES){
            // Even after a reported grant the permission is checked again. If it is still missing,
            // the activity asks once more; otherwise the deferred setup runs with the saved
            // bundle.
            if (StaticUtils.isAllPermissionsGranted(grantResults)) {
                if (RuntimePermissionUtils.checkPermission(
                        mainActivity!!,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    RuntimePermissionUtils.requestForPermission(
                        mainActivity!!,
                        permissions,
                        Constants.PERMISSION_LOCATION_SERVICES
                    )
                } else {
                    initComponents(savedInstanceState)
                }
            } else {
                // A denial shows a toast and asks again, unless the user chose not to be asked
                // again, whose answer would come back at once, again and again.
                StaticUtils.showToast(rootView!!, getString(R.string.permission_is_mandatory))
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) checkPermission()
            }
        }
    }

    /**
     * A tap on the map, away from markers, toggles the detail pager between shown and gone.
     */
    override fun onMapClick(latLng: LatLng?) {
        if (mViewPager?.visibility == View.VISIBLE) {
            mViewPager?.visibility = View.GONE
        } else {
            mViewPager?.visibility = View.VISIBLE
        }
    }

    /**
     * Selects the tapped marker's order, showing the pager, moving to its page and highlighting
     * the marker, all under the syncSelection guard.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (syncSelection) {
            syncSelection = false
            mViewPager?.visibility = View.VISIBLE
            // Marker ids look like "m<index>"
            val position = marker?.id?.substring(1, marker.id.length)
            val model = orderArrayList?.get(Integer.parseInt(position))
            // This fires onPageSelected synchronously, which skips its work because syncSelection is false,
            // so the tapped marker is highlighted here.
            mViewPager?.currentItem = Integer.parseInt(position)
            // Centres on the marker without changing the zoom.
            myMap?.moveCamera(CameraUpdateFactory.newLatLng(marker?.position))
            for (other in mMarkerList!!)
                other.setIcon(StaticUtils.bitmapDescriptorFromVector(mainActivity!!, R.drawable.ic_marker))
            marker?.setIcon(StaticUtils.bitmapDescriptorFromVector(mainActivity!!, R.drawable.ic_marker_selected))
            // Restored after the pager's nested onPageSelected call has already returned.
            syncSelection = true
        }

        // Return false so that we don't consume the event and the default behavior still occurs
        return false
    }

    override fun onPause() {
        super.onPause()
        // Forwards the pause to MapView, as MapView requires.
        mMapView?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The MapView goes with the view; the next onCreateView builds it again through
        // setReferences.
        mMapView?.onDestroy()

    }

    override fun onSaveInstanceState(outState: Bundle) {
    }


    override fun onLowMemory() {
        super.onLowMemory()
        // Lets MapView release its caches when the system is low on memory.
        mMapView?.onLowMemory()

    }

    override fun onResume() {
        super.onResume()
        // MapView exists only after setup ran, and it is resumed only while location permission is
        // still held.
        if (mMapView != null) {
            if (RuntimePermissionUtils.checkPermission(
                    mainActivity!!, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) mMapView!!.onResume()
        }
    }

    override fun onConnected(connectionHint: Bundle?) {

    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment MapLocationsFragmentVp.
         */
        fun newInstance(orderStatus: String): MapLocationsFragmentVp {
            // Puts the only argument onCreate reads into the arguments bundle, so it survives when
            // the fragment is re-created.
            val fragment = MapLocationsFragmentVp()
            val args = Bundle()
            args.putString("orderStatus", orderStatus)
            fragment.arguments = args
            return fragment
        }
    }
}

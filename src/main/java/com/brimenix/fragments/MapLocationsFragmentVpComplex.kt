/*
 * Shows orders of one status as markers on a Google map, paired with a ViewPager of order pages,
 * with marker i always built from order i. Location permission gates setup: once it is granted,
 * the map view and listeners are wired, and when the map is ready the orders for the chosen day
 * are read from DbHelper, turned into markers and handed to a fresh pager adapter. Tapping a
 * marker turns the pager to its page, and swiping the pager moves the camera and highlights the
 * matching marker, with the syncSelection flag keeping each path from triggering the other. The
 * date picker and the range popup reload the list through the same clear, query and rebuild steps.
 */
package com.brimenix.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.PopupMenu
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker

import com.brimenix.R
import com.brimenix.activities.HomeActivity
import com.brimenix.activities.OrdersDashboardActivity
import com.brimenix.adapters.OrdersMapAdapter
import com.brimenix.dbutils.DbHelper
import com.brimenix.models.OrderModel
import com.brimenix.utils.Constants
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
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import java.util.Calendar

class MapLocationsFragmentVpComplex : BaseFragment(), OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener, View.OnClickListener {

    companion object {
        /**
         * Stores the status under "orderStatus", which onCreate reads back; every database query
         * passes that value with !!, so a fragment built without it throws when it loads orders.
         */
        fun newInstance(orderStatus: String): MapLocationsFragmentVpComplex {
            val fragment = MapLocationsFragmentVpComplex()
            val bundle = Bundle()
            bundle.putString("orderStatus", orderStatus)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var rootView: View? = null
    private var mainActivity: OrdersDashboardActivity? = null
    private var savedInstanceState: Bundle? = null
    private var mMapView: MapView? = null
    private var mGeoDataClient: GeoDataClient? = null
    private var mPlaceDetectionClient: PlaceDetectionClient? = null
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null
    private var mLastKnownLocation: Location? = null
    private var myMap: GoogleMap? = null
    /**
     * Fallback coordinates, used only in onCreate when HomeActivity holds no stored location.
     */
    private val defaultLocation = LatLng(17.4451, 78.3767)
    /**
     * The zoom level used by every newLatLngZoom call, so paging and loading always reset the zoom
     * to 12, while a marker tap keeps the current zoom.
     */
    private val DEFAULT_ZOOM = 12f
    private var txtRange: AppTextView? = null
    private var txtFilterByDate: AppTextView? = null
    private var mViewPager: ViewPager? = null
    private var mAdapterOrders: OrdersMapAdapter? = null
    /**
     * Kept in the same order as orderArrayList, so index i is both the pager page and the marker
     * for order i, and each marker's snippet carries that index.
     */
    private var mMarkerList: ArrayList<Marker>? = null
    private lateinit var dbHelper: DbHelper
    private var orderStatus: String? = null
    private var orderArrayList: ArrayList<OrderModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast means only an OrdersDashboardActivity can host this fragment; any other host
        // throws ClassCastException here.
        mainActivity = activity as OrdersDashboardActivity
        if (arguments != null) {
            val bundle = arguments
            if (bundle!!.containsKey("orderStatus"))
                orderStatus = bundle.getString("orderStatus")
        }

        // The fallback is also written back to HomeActivity.lastKnownLocation, so later readers of
        // that shared field find a location. A successful device fix in getDeviceLocation
        // overwrites both.
        if (HomeActivity.lastKnownLocation == null) {
            mLastKnownLocation = Location("")
            mLastKnownLocation!!.setLatitude(defaultLocation.latitude)
            mLastKnownLocation!!.setLongitude(defaultLocation.longitude)
            HomeActivity.lastKnownLocation = mLastKnownLocation
        } else
            mLastKnownLocation = HomeActivity.lastKnownLocation

        mMarkerList = ArrayList()
        orderArrayList = ArrayList()
        // This must be set before onMapReady and showDatePickerDialog run, because both read
        // calendar with !!.
        calendar = Calendar.getInstance()
        dbHelper = DbHelper(mainActivity!!)
    }

    override fun onPause() {
        super.onPause()
        mMapView?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mMapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    override fun onResume() {
        super.onResume()

        // mMapView stays null until permission is granted and initComponents has run. The map view
        // is only resumed while fine location is held.
        if (mMapView != null) {
            if (RuntimePermissionUtils.checkPermission(mainActivity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMapView!!.onResume()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_map_locations_vp, container, false)

        // Without permission, setup is deferred and the saved state is kept so that
        // onRequestPermissionsResult can pass it to initComponents later.
        if (checkPermission()) {
            initComponents(savedInstanceState)
        } else {
            this.savedInstanceState = savedInstanceState
        }

        return rootView
    }

    private fun initComponents(savedInstanceState: Bundle?) {
        setReferences(savedInstanceState)
    }

    private fun setReferences(savedInstanceState: Bundle?) {
        MapsInitializer.initialize(mainActivity)
        mMapView = rootView!!.findViewById(R.id.locationsMap) as MapView
        txtRange = rootView!!.findViewById(R.id.txtRange)
        txtFilterByDate = rootView!!.findViewById(R.id.txtFilterByDate)
        // The MapView must get onCreate with the saved state before getMapAsync, which
        // setListeners calls afterwards.
        mMapView!!.onCreate(savedInstanceState)
        mGeoDataClient = Places.getGeoDataClient(mainActivity!!, null)
        mPlaceDetectionClient = Places.getPlaceDetectionClient(mainActivity!!, null)
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mainActivity!!)

        mViewPager = rootView!!.findViewById(R.id.vp_details)

        initDatePicker()
        setListeners()
    }

    private fun setListeners() {
        txtFilterByDate?.setOnClickListener(this)
        txtRange?.setOnClickListener(this)
        mMapView!!.getMapAsync(this)

        // The values are pixels. Side padding together with clipToPadding false lets the
        // neighbouring pages show at the edges.
        mViewPager?.setPadding(16, 0, 16, 0)
        mViewPager?.setClipToPadding(false)
        mViewPager?.setPageMargin(8)

        // The adapter starts over the still empty list. setUpViewPager replaces it after every
        // load.
        mAdapterOrders = OrdersMapAdapter(childFragmentManager, orderArrayList!!, mainActivity!!)
        mViewPager?.setAdapter(mAdapterOrders)
        mAdapterOrders?.notifyDataSetChanged()

        // Keeps two pages on each side of the current one alive.
        mViewPager?.setOffscreenPageLimit(2)
        mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                try {
                    // syncSelection blocks re-entry. onMarkerClick clears it before setCurrentItem, so
                    // a page change caused by a marker tap only logs here. The camera then follows
                    // the tapped marker, not the order's stored coordinates.
                    if (syncSelection) {
                        syncSelection = false

                        // A missing or unparseable coordinate stays 0.0, so such an order moves
                        // the camera to latitude 0, longitude 0.
                        val model = orderArrayList?.get(position)
                        var latitude = 0.0
                        var longitude = 0.0

                        try {
                            if (!TextUtils.isEmpty(model?.sampleCollectionAddress?.geoLocationLat))
                                latitude = model?.sampleCollectionAddress?.geoLocationLat!!.toDouble()
                        } catch (ex: Exception) {
                        }
                        try {
                            if (!TextUtils.isEmpty(model?.sampleCollectionAddress?.geoLocationLong))
                                longitude = model?.sampleCollectionAddress?.geoLocationLong!!.toDouble()
                        } catch (ex: Exception) {
                        }

                        val location = LatLng(latitude, longitude)
                        myMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM))

                        var marker: Marker? = null
                        if (mMarkerList != null)
                            // This relies on the index alignment built by setUpViewPager. The icon
                            // loop resets every marker to the plain icon before the chosen one is
                            // marked selected.
                            marker = mMarkerList!!.get(position)

                        if (!mMarkerList!!.isEmpty()) {
                            for (markerTemp in mMarkerList!!)
                                markerTemp.setIcon(StaticUtils.bitmapDescriptorFromVector(mainActivity!!, R.drawable.ic_marker))
                        }
                        if (marker != null)
                            marker.setIcon(StaticUtils.bitmapDescriptorFromVector(mainActivity!!, R.drawable.ic_marker_selected))
                        syncSelection = true
                    } else {
                        Log.i("", "" + position)
                    }
                } catch (e: Exception) {
                    // Any exception here, such as an index past the end of either list, is
                    // swallowed. The flag is restored so that later marker taps and page changes
                    // still sync.
                    syncSelection = true
                }
            }
        })
    }

    override fun onMapReady(map: GoogleMap?) {
        myMap = map

        // getDeviceLocation clears the map at once and only moves the camera later, so markers
        // added by getListForSelectedDay below survive the clear.
        updateLocationUI()
        getDeviceLocation()

        // return selected date
        val currentDate = StaticUtils.getDateFromCalender(calendar!!.time)

        // get data for selected date
        getListForSelectedDay(currentDate)

        myMap?.setOnMarkerClickListener(this)
        myMap?.setOnMapClickListener(this)

        // This runs after updateLocationUI turned the location button off, so with permission the
        // button ends up enabled.
        if (RuntimePermissionUtils.checkPermission(mainActivity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            myMap?.setMyLocationEnabled(true)
            myMap?.getUiSettings()?.setMyLocationButtonEnabled(true)
        }
    }

    private fun setUpViewPager() {

        try {
            // Each order becomes one marker. A bad coordinate falls back to 0.0, as in
            // onPageSelected. Any other exception, including a null marker before the map exists,
            // ends the loop early and is swallowed by the outer catch.
            for (index in 0 until orderArrayList!!.size) {
                val model = orderArrayList?.get(index)
                var latitude = 0.0
                var longitude = 0.0

                try {
                    if (!TextUtils.isEmpty(model?.sampleCollectionAddress?.geoLocationLat))
                        latitude = model?.sampleCollectionAddress?.geoLocationLat!!.toDouble()
                } catch (ex: Exception) {
                    latitude = 0.0
                }
                try {
                    if (!TextUtils.isEmpty(model?.sampleCollectionAddress?.geoLocationLong))
                        longitude = model?.sampleCollectionAddress?.geoLocationLong!!.toDouble()
                } catch (ex: Exception) {
                }

                val location = LatLng(latitude, longitude)
                val markerOptions = MarkerOptions()
                markerOptions.position(location)
                // The snippet records the list index, which onMarkerClick parses back to choose
                // the pager page.
                markerOptions.snippet(index.toString())

                val marker = myMap?.addMarker(markerOptions)
                marker?.setIcon(StaticUtils.bitmapDescriptorFromVector(mainActivity!!, R.drawable.ic_marker))
                mMarkerList?.add(marker!!)
            }

            // The first marker is highlighted and centred to match the pager, which starts at page
            // 0 under the new adapter.
            if (mMarkerList!!.size > 0) {
                val marker = mMarkerList!!.get(0)
                marker.setIcon(StaticUtils.bitmapDescriptorFromVector(mainActivity!!, R.drawable.ic_marker_selected))
                val myPosition = marker.getPosition()

                val location = LatLng(myPosition.latitude, myPosition.longitude)
                myMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM))
            }
        } catch (ex: Exception) {
        }

        // The adapter is rebuilt even if building the markers failed, so the pager always reflects
        // orderArrayList.
        mAdapterOrders = OrdersMapAdapter(childFragmentManager, orderArrayList!!, mainActivity!!)
        mViewPager?.setAdapter(mAdapterOrders)
        mAdapterOrders?.notifyDataSetChanged()
    }

    @SuppressLint("MissingPermission")
    private fun getDeviceLocation() {
        // Clearing the map removes every marker, but mMarkerList keeps its entries, which is
        // harmless on the first call because the list is still empty then.
        myMap?.clear()

        mFusedLocationProviderClient!!.lastLocation.addOnCompleteListener(object : OnCompleteListener<Location> {
            override fun onComplete(task: Task<Location>) {
                // The camera only moves on a non-null fix. Otherwise it stays where setUpViewPager
                // put it. A fix that arrives later replaces the first-marker view with the
                // device's position.
                if (task.isSuccessful && task.getResult() != null) {
                    mLastKnownLocation = task.getResult()
                    HomeActivity.lastKnownLocation = task.getResult()

                    val latitude = mLastKnownLocation!!.latitude
                    val longitude = mLastKnownLocation!!.longitude
                    val location = LatLng(latitude, longitude)

                    myMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM))
                }
            }
        })
    }

    private fun updateLocationUI() {
        try {
            // Without permission this throws SecurityException, which is only logged.
            myMap!!.setMyLocationEnabled(true)
            val myLocationUi: UiSettings = myMap!!.getUiSettings()
            myLocationUi.setMyLocationButtonEnabled(false)
        } catch (e: SecurityException) {
            Log.e("Exception: %s", e.message)
        }
    }

    private fun checkPermission(): Boolean {
        // When permission is missing, a request is started and false is returned. The result
        // arrives in onRequestPermissionsResult.
        if (RuntimePermissionUtils.checkPermission(mainActivity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestForPermission(Manifest.permission.ACCESS_FINE_LOCATION, Constants.PERMISSION_LOCATION_SERVICES)
            return false
        } else {
            return true
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            Constants.PERMISSION_LOCATION_SERVICES -> {
                if (StaticUtils.isAllPermissionsGranted(grantResults)) {
                    // Even with every result granted, fine location is checked again and requested
                    // once more through the activity if it is still missing. Otherwise the
                    // deferred setup runs with the kept state.
                    if (RuntimePermissionUtils.checkPermission(mainActivity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        RuntimePermissionUtils.requestForPermission(mainActivity!!, permissions,
                                Constants.PERMISSION_LOCATION_SERVICES)
                    else {
                        initComponents(savedInstanceState)
                    }
                } else {
                    // A refusal shows a toast and asks again, unless the user chose not to be
                    // asked again, whose answer would come back at once, again and again.
                    StaticUtils.showToast(rootView!!, getString(R.string.permission_is_mandatory))
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) checkPermission()
                }
            }
        }
    }

    override fun onConnected(connectionHint: Bundle?) {

    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    override fun onSaveInstanceState(outState: Bundle) {
    }

    /**
     * Each tap on empty map space toggles the pager between shown and gone. A marker tap always
     * shows it again.
     */
    override fun onMapClick(latLng: LatLng?) {

        if (mViewPager != null && mViewPager?.getVisibility() == View.VISIBLE)
            mViewPager?.setVisibility(View.GONE)
        else
            mViewPager?.setVisibility(View.VISIBLE)
    }

    /**
     * True while no selection sync is running. Each handler clears it on entry and sets it back on
     * exit.
     */
    private var syncSelection = true
    /**
     * The guard stops onPageSelected from also moving the camera while setCurrentItem runs, so
     * the tapped marker is highlighted here. Returning false keeps the map's default marker-click
     * behaviour.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (syncSelection) {
            syncSelection = false
            mViewPager?.setVisibility(View.VISIBLE)
            // the snippet holds the marker's index in orderArrayList
            val position = marker?.snippet
            val order = orderArrayList?.get(Integer.parseInt(position))

            // setCurrentItem fires onPageSelected while the flag is still false, so that call only
            // logs.
            mViewPager?.setCurrentItem(Integer.parseInt(position))
            // newLatLng keeps the current zoom, unlike the page-swipe path.
            myMap?.moveCamera(CameraUpdateFactory.newLatLng(marker?.position))
            for (markerTemp in mMarkerList!!)
                markerTemp.setIcon(StaticUtils.bitmapDescriptorFromVector(mainActivity!!, R.drawable.ic_marker))
            marker?.setIcon(StaticUtils.bitmapDescriptorFromVector(mainActivity!!, R.drawable.ic_marker_selected))

            syncSelection = true
        }
        return false
    }

    override fun onClick(view: View?) {
        // Only the two filter labels are registered, and view is read with !!.
        when (view!!.id) {
            R.id.txtFilterByDate -> {
                showDatePickerDialog()
            }
            R.id.txtRange -> {
                openRangePopUp()
            }
        }
    }

    // date picker listener: stores the picked date and reloads the orders for it
    private var calendar: Calendar? = null
    var dateSetListener: DatePickerDialog.OnDateSetListener? = null

    private fun initDatePicker() {
        // The picked date is written into the shared calendar, so the dialog reopens on it next
        // time. The hour and minute are left unchanged.
        dateSetListener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                // Both DatePicker and Calendar count months from 0, so the month is passed through
                // unchanged.
                calendar?.set(Calendar.YEAR, year)
                calendar?.set(Calendar.MONTH, month)
                calendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                getListForSelectedDay(StaticUtils.getDateFromCalender(calendar?.time!!))
            }
        }
    }

    private fun openRangePopUp() {

        val popupMenu = PopupMenu(mainActivity!!, txtRange!!)
        popupMenu.getMenuInflater().inflate(R.menu.pop_up_range, popupMenu.getMenu())
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    // The month runs from day 1 to day 1 plus (max days minus 1). For a 30-day
                    // month, the range is day 1 to day 30, both at the current time of day.
                    R.id.rangeThisMonth -> {
                        val c = Calendar.getInstance()
                        c.set(Calendar.DAY_OF_MONTH, 1)
                        val monthMaxDays = c.getActualMaximum(Calendar.DAY_OF_MONTH)

                        val fromDate = StaticUtils.getDateForSQLiteQuery(c.time)
                        c.add(Calendar.DAY_OF_MONTH, monthMaxDays - 1)
                        val toDate = StaticUtils.getDateForSQLiteQuery(c.time)

                        getListForSelectedRange(fromDate, toDate)

                        txtRange?.text = "This Month"
                    }
                    // Moves back to the locale's first day of the week and adds 6 days. Where the
                    // week starts on Sunday, a Wednesday gives Sunday to Saturday.
                    R.id.rangeThisWeek -> {
                        val calendar = Calendar.getInstance()
                        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek())
                        val fromDate = StaticUtils.getDateForSQLiteQuery(calendar.time)
                        calendar.add(Calendar.DAY_OF_MONTH, 6)
                        val toDate = StaticUtils.getDateForSQLiteQuery(calendar.time)

                        getListForSelectedRange(fromDate, toDate)

                        txtRange?.text = "This Week"
                    }
                    // Today reuses the single-day query with the day formatter, unlike the two
                    // ranges, and leaves the shared calendar untouched.
                    R.id.rangeToday -> {
                        val calendar = Calendar.getInstance()
                        val currentDate = StaticUtils.getDateFromCalender(calendar.time)

                        getListForSelectedDay(currentDate)

                        txtRange?.text = "Today"
                    }
                }
                // Returning true marks the click as consumed for every item, matched or not.
                return true
            }
        })
        popupMenu.show()
    }

    private fun showDatePickerDialog() {
        // Opens on the date last stored in calendar, which is today until a date has been picked.
        val dialog = DatePickerDialog(mainActivity!!, dateSetListener, calendar!!.get(Calendar.YEAR),
                calendar!!.get(Calendar.MONTH), calendar!!.get(Calendar.DAY_OF_MONTH))
        dialog.show()
    }

    private fun getListForSelectedDay(currentDate: String) {

        // The old markers are taken off the map before the list is cleared. Clearing first would
        // leave them on the map with no reference left to remove them.
        orderArrayList?.clear()
        if (!mMarkerList!!.isEmpty()) {
            for (marker in mMarkerList!!)
                marker.remove()
        }
        mMarkerList?.clear()

        // The stored status is passed with !!, so this needs the newInstance argument.
        orderArrayList?.addAll(dbHelper.ordersListBasedOnStatus(currentDate, orderStatus!!))

        setUpViewPager()
    }

    /**
     * The orders of this status whose collection date lies from fromDate to toDate, bounds in the
     * "yyyy-MM-dd HH:mm:ss" form of DbHelper's date queries.
     */
    private fun getListForSelectedRange(fromDate: String, toDate: String) {

        // This follows the same clear, remove and rebuild order as getListForSelectedDay, but
        // fills the list from the range query.
        orderArrayList?.clear()
        if (!mMarkerList!!.isEmpty()) {
            for (marker in mMarkerList!!)
                marker.remove()
        }
        mMarkerList?.clear()

        orderArrayList?.addAll(dbHelper.ordersInRangeList(fromDate, toDate, orderStatus!!))

        setUpViewPager()
    }
}

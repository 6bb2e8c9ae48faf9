/*
 * Dashboard screen hosted by HomeActivity: it shows two zero-padded counts read from the local
 * database and sends taps to other screens, a logout, a card reader setup or an order sync.
 * onCreate prepares the activity reference, DbHelper and progress dialog before onCreateView
 * inflates the layout, so setReferences can bind views, make this fragment their click listener
 * and fill the counts. A sync tap sends a request through WSCallBacksListener with this fragment
 * as the IParserListener. Each of the three callbacks hides the shared progress dialog, and a
 * successful reply is stored order by order before the counts are redrawn.
 */
package com.brimenix.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.eze.api.EzeAPI
import com.brimenix.BaseApplication
import com.brimenix.R
import com.brimenix.activities.HomeActivity
import com.brimenix.activities.MapRoutesActivity
import com.brimenix.activities.OrdersDashboardActivity
import com.brimenix.activities.OrdersHistoryActivity
import com.brimenix.activities.SplashActivity
import com.brimenix.dbutils.DbHelper
import com.brimenix.listeners.IParserListener
import com.brimenix.models.OrderModel
import com.brimenix.utils.AppLocalStorage
import com.brimenix.utils.PopUtils
import com.brimenix.utils.StaticUtils
import com.brimenix.utils.views.AppTextView
import com.brimenix.wsutils.WSCallBacksListener
import com.brimenix.wsutils.WSUtils
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import org.json.JSONException
import org.json.JSONObject

class DashBoardFragment : BaseFragment(), View.OnClickListener, IParserListener<JsonObject> {

    /**
     * Set in onCreate by casting the host activity, so hosting this fragment in any activity other
     * than HomeActivity throws a ClassCastException there.
     */
    private lateinit var mainActivity: HomeActivity

    private lateinit var dbHelper : DbHelper

    private var rootView: View? = null

    /**
     * Created once in onCreate and reused by showProgress and hideProgress, so at most one
     * progress dialog exists for this fragment.
     */
    private var dialog : Dialog? = null

    private var linSampleCollections : LinearLayout? = null

    private var linDropOffs : LinearLayout? = null

    private var relLogout : RelativeLayout? = null

    private var relAttendance : AppTextView? = null

    private var relAcceptPayment : AppTextView? = null

    private var txtRoutes : AppTextView? = null

    private var txtCount : AppTextView? = null

    private var txtDOCount : AppTextView? = null

    private var txtOrderHistory : AppTextView? = null
    private var txtSyncOrders : AppTextView? = null
    private var txtDevice : AppTextView? = null



    /**
     * Fragments get onCreate before onCreateView, so dbHelper and dialog already exist when
     * initComponents reads the database here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_dashboard,container,false)
        initComponents()
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as HomeActivity
        dbHelper = DbHelper(mainActivity)
        dialog = PopUtils.SimpleProgressDialog(mainActivity)
    }

    private fun initComponents(){
        setReferences()
    }

    private fun setReferences(){
        // The non-null assertions rely on onCreateView assigning rootView before initComponents
        // runs.
        linSampleCollections = rootView!!.findViewById(R.id.linSampleCollections)
        linDropOffs = rootView!!.findViewById(R.id.linDropOffs)
        relLogout = rootView!!.findViewById(R.id.relLogout)
        relAttendance = rootView!!.findViewById(R.id.relAttendance)
        relAcceptPayment = rootView!!.findViewById(R.id.relAcceptPayment)
        txtRoutes = rootView!!.findViewById(R.id.txtRoutes)
        txtCount = rootView!!.findViewById(R.id.txtCount)
        txtDOCount = rootView!!.findViewById(R.id.txtDOCount)

        txtOrderHistory = rootView!!.findViewById(R.id.txtOrderHistory)
        txtSyncOrders = rootView!!.findViewById(R.id.txtSyncOrders)
        txtDevice = rootView!!.findViewById(R.id.txtDevice)

        setListeners()
        setDashBoardsData()
    }

    /**
     * The sizes arrive as strings and are left-padded to two characters: "7" becomes "07", "12"
     * and "120" stay as they are. Since setReferences runs from onCreateView, the counts are read
     * again whenever the view is recreated.
     */
    private fun setDashBoardsData(){
        var samplesToBeCollectedListSize = dbHelper.getSamplesToBeCollectedListSize()
        if (samplesToBeCollectedListSize.length <= 1){
            samplesToBeCollectedListSize = "0$samplesToBeCollectedListSize"
        }
        txtCount?.let { it.text = samplesToBeCollectedListSize }

        var waitingToDropOffsSize = dbHelper.getWaitingToDropOffsSize()
        if (waitingToDropOffsSize.length <= 1){
            waitingToDropOffsSize = "0$waitingToDropOffsSize"
        }
        txtDOCount?.let { it.text = waitingToDropOffsSize }

    }

    /**
     * Every bound view shares this fragment as its listener, so onClick tells them apart by view
     * id.
     */
    private fun setListeners() {
        linSampleCollections?.let { it.setOnClickListener(this) }
        linDropOffs?.let { it.setOnClickListener(this) }
        relLogout?.let { it.setOnClickListener(this) }
        relAttendance?.let { it.setOnClickListener(this) }
        txtRoutes?.let { it.setOnClickListener(this) }
        relAcceptPayment?.let { it.setOnClickListener(this) }

        txtOrderHistory?.let { it.setOnClickListener(this) }
        txtSyncOrders?.let { it.setOnClickListener(this) }
        txtDevice?.let { it.setOnClickListener(this) }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // Both count tiles open the same OrdersDashboardActivity and differ only in the
            // orderStatus extra: "0" here and "1" for drop-offs.
            R.id.linSampleCollections -> {
                val intent = Intent(mainActivity, OrdersDashboardActivity::class.java)
                intent.putExtra("orderStatus" , "0")
                startActivity(intent)
                mainActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }

            R.id.linDropOffs -> {
                val intent = Intent(mainActivity, OrdersDashboardActivity::class.java)
                intent.putExtra("orderStatus" , "1")
                startActivity(intent)
                mainActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }

            R.id.relAttendance -> {
                mainActivity.replaceFragment(AttendanceFragment())
            }

            R.id.txtRoutes -> {
                startActivity(Intent(mainActivity, MapRoutesActivity::class.java))
                mainActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }

            // performLogout runs only from the confirmation dialog's listener, so dismissing the
            // dialog leaves the session intact.
            R.id.relLogout -> {
                PopUtils.simpleDialog(mainActivity, "Are you sure you want to Logout", "Logout",
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            performLogout()
                        })
            }

            R.id.relAcceptPayment -> {
                StaticUtils.showSimpleToast(mainActivity,"Module Under Development")
            }

            R.id.txtOrderHistory -> {
                startActivity(Intent(mainActivity, OrdersHistoryActivity::class.java))
                mainActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }

            R.id.txtSyncOrders -> {
                requestForGetOrdersList()
            }

            R.id.txtDevice -> {
                doInitialise()
            }
        }
    }

    /**
     * Clearing local storage also removes the stored user id that requestForGetOrdersList sends.
     * finishAffinity then closes this task's activities, so Back cannot return to the dashboard
     * after SplashActivity starts.
     */
    private fun performLogout(){
        AppLocalStorage.getInstance(mainActivity).clear()
        startActivity(Intent(mainActivity, SplashActivity::class.java))
        mainActivity.finishAffinity()
    }

    // Request code for the card reader SDK initialisation
    private val REQUEST_CODE_INITIALIZE = 10001
    /**
     * Builds the card reader configuration as a JSONObject whose flags are strings such as "false"
     * and "true", then passes it to EzeAPI.initialize together with REQUEST_CODE_INITIALIZE. That
     * request code is the value onActivityResult compares against.
     */
    private fun doInitialise(){

        // create initialize JSON object
        val initializeObject = JSONObject()
        try {
            initializeObject.put("demoAppKey", "YOUR_EZETAP_APP_KEY")
            initializeObject.put("prodAppKey", "YOUR_EZETAP_APP_KEY")
            initializeObject.put("merchantName", "EXAMPLE_MERCHANT")
            initializeObject.put("userName", "YOUR_EZETAP_USERNAME")
            initializeObject.put("password", "YOUR_EZETAP_PASSWORD")
            initializeObject.put("currencyCode", "INR")
            initializeObject.put("appMode", "SANDBOX")
            initializeObject.put("captureSignature", "false")
            initializeObject.put("prepareDevice", "true")

            EzeAPI.initialize(mainActivity, REQUEST_CODE_INITIALIZE, initializeObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * When offline, this returns before any progress is shown. It offers an indefinite message
     * whose Retry action calls this method again, which repeats the connectivity check.
     */
    private fun requestForGetOrdersList(){
        if (!StaticUtils.checkInternetConnection(mainActivity)){
            StaticUtils.showIndefiniteToast(rootView!!, "Please Check your Internet Connection and Try", "Retry",
                    object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            requestForGetOrdersList()
                        }

                    })
            return
        }
        // The dialog opened here is closed by errorResponse, noInternetConnection or
        // successResponse. The catch below closes it too if building the request throws a
        // JSONException.
        showProgress()
        try {
            WSCallBacksListener.requestForJsonObject(mainActivity,WSUtils.REQ_FOR_GET_ORDERS_LIST,
                    BaseApplication.wsClientListenerCommerce!!.getOrdersForAgent(AppLocalStorage.getInstance(mainActivity).getString(AppLocalStorage.PREF_USER_ID)),this)
        }catch (e : JSONException){
            e.printStackTrace()
            hideProgress()
        }
    }

    private fun showProgress() {
        try {
            // Shows the dialog only when it is not already visible. Any exception from show is
            // logged and swallowed so that a failed dialog cannot stop the request.
            if (dialog != null && !dialog!!.isShowing) {
                if (dialog != null) {
                    dialog!!.show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun hideProgress() {
        try {
            // Mirrors showProgress: it dismisses the dialog only while it is showing, so calling
            // it twice or with no dialog open does nothing.
            if (dialog != null && dialog!!.isShowing) {
                if (dialog != null) {
                    dialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * For the orders request an error is only logged; the user sees the dialog close but no
     * message.
     */
    override fun errorResponse(requestCode: Int, error: String) {
        hideProgress()
        if (requestCode == WSUtils.REQ_FOR_GET_ORDERS_LIST){
            Log.e("GET_ORDERS_LIST error: ",error)
        }
    }

    override fun noInternetConnection(requestCode: Int) {
        hideProgress()
        StaticUtils.showSimpleToast(mainActivity,"Please check your internet Connection")
    }

    /**
     * Only REQ_FOR_GET_ORDERS_LIST is handled, and its reply is treated as a JsonObject and handed
     * to the parser.
     */
    override fun successResponse(requestCode: Int, response: JsonElement?) {
        hideProgress()
        if (requestCode == WSUtils.REQ_FOR_GET_ORDERS_LIST){
            Log.e("GET_ORDERS_LIST : ",response.toString())
            parseGetOrdersListResponse(response as JsonObject)
        }
    }

    /**
     * Expects a "data" array whose elements each build an OrderModel that is added through
     * dbHelper. Each element is guarded on its own, so with three entries where the second is
     * malformed, the first and third are still stored. A missing or non-array "data" fails in the
     * outer try and is only logged. The finally block redraws both counts on every path.
     */
    private fun parseGetOrdersListResponse(res : JsonObject){
        try {
            val dataArray = res.getAsJsonArray("data")
            for (jsonElement in dataArray){
                try {
                    val dataObj = jsonElement.asJsonObject
                    val orderModelItem = OrderModel(dataObj)
                    dbHelper.addOrderModelItem(orderModelItem)
                }catch (e : Exception){
                    // skip entries that cannot be parsed or stored
                }
            }
        }catch (e : Exception){
            e.printStackTrace()
        }finally {
            setDashBoardsData()
        }
    }


    /**
     * Results tagged with REQUEST_CODE_INITIALIZE are singled out here; any other request code
     * falls through after the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_INITIALIZE){
        }
    }
}

/*
 * Gates entry to the app: each time the screen resumes it checks for an internet connection, then
 * the fine-location permission, then whether GPS is on, and only then decides where to go from
 * values saved in AppLocalStorage. That decision may register a client, open the login screen, or
 * log in silently with saved credentials and then copy the agent's orders into the local database
 * before opening the home screen. Network calls go through WSCallBacksListener, which reports back
 * to the IParserListener methods here, told apart by request code. startProcess must run before
 * any orders response arrives, because it creates the list and database helper that parsing and
 * saving use.
 */
package com.brimenix.activities

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.firebase.jobdispatcher.Constraint
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.Lifetime
import com.firebase.jobdispatcher.RetryStrategy
import com.firebase.jobdispatcher.Trigger
import com.brimenix.BaseApplication
import com.brimenix.R
import com.brimenix.dbutils.DbHelper
import com.brimenix.listeners.IParserListener
import com.brimenix.models.OrderModel
import com.brimenix.services.MyJobService
import com.brimenix.utils.AppLocalStorage
import com.brimenix.utils.Constants
import com.brimenix.utils.Constants.Companion.EMAIL_ID
import com.brimenix.utils.Constants.Companion.PASSWORD
import com.brimenix.utils.PopUtils
import com.brimenix.utils.RuntimePermissionUtils
import com.brimenix.utils.StaticUtils
import com.brimenix.utils.StaticUtils.Companion.checkInternetConnection
import com.brimenix.utils.StaticUtils.Companion.isAllPermissionsGranted
import com.brimenix.utils.StaticUtils.Companion.showIndefiniteToast
import com.brimenix.utils.StaticUtils.Companion.showSimpleToast
import com.brimenix.wsutils.WSCallBacksListener
import com.brimenix.wsutils.WSUtils.ACCOUNT_STATUS
import com.brimenix.wsutils.WSUtils.ID
import com.brimenix.wsutils.WSUtils.NAME
import com.brimenix.wsutils.WSUtils.REQ_FOR_CREATE_CLIENT
import com.brimenix.wsutils.WSUtils.REQ_FOR_GET_ORDERS_LIST
import com.brimenix.wsutils.WSUtils.REQ_FOR_LOGIN
import com.brimenix.wsutils.WSUtils.TOKEN
import com.brimenix.wsutils.WSUtils.USER_ID
import com.brimenix.wsutils.WSUtils.USER_TYPE
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call

/**
 * Acts as its own network listener, so every request below passes this both as the context and as
 * the callback target.
 */
class SplashActivity : AppCompatActivity(), IParserListener<JsonObject> {

    /**
     * Set in onCreate and read with !! in checkForLocationPermission, which is only reached from
     * onResume or user clicks, after onCreate has run.
     */
    private var manager: LocationManager? = null
    /**
     * The one progress dialog shared by all requests; showProgress and hideProgress check
     * isShowing, so extra calls to either do nothing.
     */
    private var dialog: Dialog? = null
    /**
     * Filled by parseGetOrdersListResponse and written out by addDataInDb; startProcess swaps in a
     * new empty list each time it runs, so a repeat pass does not keep orders from an earlier one.
     */
    private var orderArrayList: ArrayList<OrderModel>? = null
    /**
     * Created in startProcess; addDataInDb uses ?. so that with no helper the delete and inserts
     * are skipped and navigation still happens.
     */
    private var dbHelper: DbHelper? = null
    lateinit var dispatcher: FirebaseJobDispatcher
    private fun createJob() {
        dispatcher = FirebaseJobDispatcher(GooglePlayDriver(this))

        //Bundle is used when developer wants to separate the jobs and needs to perform different logic for the one
        val bundle = Bundle()
        bundle.putString("some_key", "some_value")

        val job = dispatcher.newJobBuilder().setService(MyJobService::class.java) // the JobService that will be called
                .setTag("morning_6am_job") // uniquely identifies the job
                .setRecurring(true)
                // recurring job
                .setLifetime(Lifetime.FOREVER)
                // persist past a device reboot
                .setTrigger(Trigger.executionWindow(30,60)) // start between 30 and 60 seconds from now
                .setReplaceCurrent(true) // overwrite an existing job with the same tag
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL) // retry with exponential backoff
                .setConstraints(Constraint.ON_ANY_NETWORK) // run on any network
                .setExtras(bundle)
                .build()

        dispatcher.mustSchedule(job)
    }
    fun cancelJob() {
        dispatcher.cancel("my-unique-tag")
        dispatcher.cancelAll()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        dialog = PopUtils.SimpleProgressDialog(this)
    }

    // Set when the location permission is refused, so onResume does not ask again at once; the
    // Retry button asks again.
    private var permissionRefused = false

    override fun onResume() {
        // Every return to this screen re-runs the whole check chain, including returning from the
        // location settings screen that the GPS dialog opens, but not after a refused permission.
        super.onResume()
        // The internet check is the start of the chain, so a refused permission stops the whole
        // chain here until Retry clears the flag.
        if (!permissionRefused) checkForInternetAndProceed()
    }

    /**
     * Without a connection it shows an indefinite message whose Retry action calls this method
     * again, so the chain goes on only once a connection is found.
     */
    private fun checkForInternetAndProceed() {
        if (checkInternetConnection(this))
            checkForLocationPermission()
        else {
            val rootView = window.decorView.rootView
            showIndefiniteToast(
                rootView,
                "No Internet Connection",
                "Retry",
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        checkForInternetAndProceed()
                    }
                })
        }
    }

    /**
     * On a missing permission this only sends the request; onRequestPermissionsResult does not
     * carry the chain on after a grant, so it goes on only when onResume runs again with
     * permissionRefused false.
     */
    private fun checkForLocationPermission() {
        if (RuntimePermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            RuntimePermissionUtils.requestForPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, Constants.PERMISSION_LOCATION_SERVICES)
        } else {
            // Permission alone is not enough; the GPS provider must also be on before startProcess
            // runs.
            if (!manager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps()
            } else
                startProcess()
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so the user must pick Yes, which
     * opens the system location settings, or No, which closes the splash screen.
     */
    private fun buildAlertMessageNoGps() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage("Your GPS seems to be disabled, you must enable it to enjoy our services")
            .setCancelable(false)
            .setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, which: Int) {
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(intent)
                }
            }).setNegativeButton("No", object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, which: Int) {
                    dialogInterface.cancel()
                    finish()
                }
            })
        val alert: AlertDialog = builder.create()
        alert.show()
    }

    /**
     * Decides the route from saved values in a fixed order. For example, no PREF_CID gives client
     * creation; a PREF_CID but no PREF_USER_ID gives the login screen; both set with a saved email
     * and password gives a silent login; both set but the email or password empty gives the login
     * screen.
     */
    private fun startProcess() {
        dbHelper = DbHelper(this)
        orderArrayList = ArrayList()
        if (TextUtils.isEmpty(
                AppLocalStorage.getInstance(this)
                    .getString(AppLocalStorage.PREF_CID, "")
            )
        ) {
            requestForCreateClientWS()
        } else if (TextUtils.isEmpty(
                AppLocalStorage.getInstance(this)
                    .getString(AppLocalStorage.PREF_USER_ID, "")
            )
        ) {
            navigateToLoginActivity()
        } else if (!TextUtils.isEmpty(
                AppLocalStorage.getInstance(this).getString(
                    AppLocalStorage.PREF_EMAIL,
                    ""
                )
            ) && !TextUtils.isEmpty(
                AppLocalStorage.getInstance(this).getString(
                    AppLocalStorage.PREF_PASSWORD, ""
                )
            )
        ) {
            requestForLoginWS()
        } else {
            navigateToLoginActivity()
        }
    }

    /**
     * Builds the login body from the saved email and password and sends the saved PREF_CID as the
     * call's first argument; the reply comes back under REQ_FOR_LOGIN.
     */
    private fun requestForLoginWS() {
        showProgress()
        try {

            val jsonBody = JSONObject()
            jsonBody.put(
                EMAIL_ID, AppLocalStorage.getInstance(this)
                    .getString(AppLocalStorage.PREF_EMAIL, "")
            )
            jsonBody.put(
                PASSWORD, AppLocalStorage.getInstance(this)
                    .getString(AppLocalStorage.PREF_PASSWORD, "")
            )
            val call: Call<JsonElement> =
                BaseApplication.wsClientListenerSSO.loginOrGetAuthToken(
                    AppLocalStorage.getInstance(this).getString(AppLocalStorage.PREF_CID), StaticUtils.getRequestBody(jsonBody)
                )
            WSCallBacksListener.requestForJsonObject(
                this,
                REQ_FOR_LOGIN,
                call,
                this
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The device's ANDROID_ID is sent as the NAME field of the new client; the reply comes back
     * under REQ_FOR_CREATE_CLIENT.
     */
    private fun requestForCreateClientWS() {
        showProgress()
        try {

            val jsonBody = JSONObject()
            jsonBody.put(
                NAME, Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            )
            val call: Call<JsonElement> =
                BaseApplication.wsClientListenerSSO.createClient(
                    StaticUtils.getRequestBody(
                        jsonBody
                    )
                )
            WSCallBacksListener.requestForJsonObject(
                this,
                REQ_FOR_CREATE_CLIENT,
                call,
                this
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Any exception from showing the dialog is printed and dropped, so the request goes ahead
     * without a visible dialog.
     */
    fun showProgress() {
        try {
            if (dialog != null && !dialog!!.isShowing) {
                dialog!!.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Any exception from dismissing the dialog is also printed and dropped.
     */
    fun hideProgress() {
        try {
            if (dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Create-client and orders responses hide the dialog at once; the login branch leaves it up.
     */
    override fun successResponse(requestCode: Int, response: JsonElement?) {
        if (requestCode == REQ_FOR_CREATE_CLIENT) {
            hideProgress()
            Log.e("REQ_CREATE_CLIENT : ", response.toString())
            parseCreateClientResponse(response)
        } else if (requestCode == REQ_FOR_LOGIN) {
            // the login response carries the auth token, so its body is not logged
            Log.e("REQ_FOR_LOGIN : ", "response received")
            parseLoginResponse(response as JsonObject)
        } else if (requestCode == REQ_FOR_GET_ORDERS_LIST) {
            hideProgress()
            Log.e("REQ_FOR_ORDERS_LIST : ", response.toString())
            parseGetOrdersListResponse(response as JsonObject)
        }
    }

    /**
     * A failed login always goes to the login screen; a failure of any other request shows the
     * error text and leaves the splash screen open.
     */
    override fun errorResponse(
        requestCode: Int,
        error: String
    ) {
        hideProgress()
        if (requestCode == REQ_FOR_LOGIN) {
            Log.e("LOGIN ERROR: ", error)
            navigateToLoginActivity()
        } else
            showSimpleToast(this, error)
    }

    /**
     * Only hides the dialog; nothing here moves the user on or retries.
     */
    override fun noInternetConnection(requestCode: Int) {
        hideProgress()
    }

    /**
     * Reads the PREF_USER_ID that parseLoginResponse has just saved and shows no dialog of its
     * own, because the login dialog is still up.
     */
    private fun requestForGetOrdersList() {
        try {
            WSCallBacksListener.requestForJsonObject(
                this,
                REQ_FOR_GET_ORDERS_LIST,
                BaseApplication.wsClientListenerCommerce.getOrdersForAgent(
                    AppLocalStorage.getInstance(this).getString(AppLocalStorage.PREF_USER_ID)
                ),
                this
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Each array element is turned into an OrderModel on its own, so one bad element is skipped
     * while the rest are kept. For example, three elements with one malformed give two orders. If
     * "data" is missing, the outer catch takes the failure and addDataInDb is not reached.
     */
    private fun parseGetOrdersListResponse(jsonObject: JsonObject) {
        try {
            val jsonArray = jsonObject.getAsJsonArray("data")
            for (jsonElement in jsonArray) {
                try {
                    orderArrayList!!.add(OrderModel(jsonElement.asJsonObject))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            addDataInDb()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Saves the token, user id, user type and account status. The token is stored before
     * initRetrofit is called, and the other three are stored after it.
     */
    private fun parseLoginResponse(jsonObject: JsonObject) {
        try {
            AppLocalStorage.getInstance(this)
                .setString(AppLocalStorage.PREF_USER_TOKEN, jsonObject.get(TOKEN).asString)
            BaseApplication.RetrofitInitialization.initRetrofit(this)
            AppLocalStorage.getInstance(this)
                .setString(AppLocalStorage.PREF_USER_ID, jsonObject.get(USER_ID).asString)
            AppLocalStorage.getInstance(this)
                .setString(AppLocalStorage.PREF_USER_TYPE, jsonObject.get(USER_TYPE).asString)
            AppLocalStorage.getInstance(this)
                .setString(AppLocalStorage.PREF_ACCOUNT_STATUS, jsonObject.get(ACCOUNT_STATUS).asString)
            // The progress dialog shown for login stays up through this delay and the orders
            // request. It is hidden when the orders response arrives, by errorResponse or
            // noInternetConnection, or for an inactive account, which goes to the login screen.
            Handler().postDelayed({
                // The status is compared with Constants.ACTIVE ignoring case, so "active" and
                // "ACTIVE" both count as active; any other value is shown in a toast before the
                // login screen opens.
                if (jsonObject.get(ACCOUNT_STATUS).asString.equals(Constants.ACTIVE, true)) {
                    requestForGetOrdersList()
                } else {
                    showSimpleToast(
                        this@SplashActivity,
                        "account status is : " + jsonObject.get(ACCOUNT_STATUS).asString
                    )
                    hideProgress()
                    navigateToLoginActivity()
                }
            }, Constants.QUARTER_SECOND_DELAY)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the returned ID as PREF_CID, the first value startProcess tests, so a later run skips
     * client creation. After 1200 ms the login screen opens.
     */
    private fun parseCreateClientResponse(response: JsonElement?) {
        val jsonObject = response as JsonObject
        try {
            AppLocalStorage.getInstance(this)
                .setString(AppLocalStorage.PREF_CID, jsonObject.get(ID).asString)
            BaseApplication.RetrofitInitialization.initRetrofit(this)
            Handler().postDelayed({
                navigateToLoginActivity()
            }, 1200L)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * finish removes the splash screen from the back stack, so pressing back on the login screen
     * does not come back here.
     */
    private fun navigateToLoginActivity() {
        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        finish()
    }

    /**
     * Reached only from addDataInDb after a successful orders response; it also finishes the
     * splash screen.
     */
    private fun navigateToHomeActivity() {
        startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        finish()
    }

    /**
     * Replaces the whole local order table: all rows are deleted first, then each parsed order is
     * inserted. A failed insert is skipped, and the home screen opens even if some or all inserts
     * fail.
     */
    private fun addDataInDb() {
        try {
            dbHelper?.deleteAllOrders()
            for (orderModel in orderArrayList!!) {
                try {
                    dbHelper?.addOrderModelItem(orderModel)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            navigateToHomeActivity()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only the location request code is handled; any other code is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            Constants.PERMISSION_LOCATION_SERVICES -> {
                // permissionRefused is true unless every result in grantResults is a grant, so one
                // denial is enough to stop onResume from restarting the chain.
                permissionRefused = !isAllPermissionsGranted(grantResults)
                if (permissionRefused) {
                    val rootView = window.decorView.rootView
                    showIndefiniteToast(
                        rootView,
                        getString(R.string.permission_is_mandatory),
                        getString(R.string.retry),
                        object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // The flag is cleared before the chain restarts, so a later
                                // onResume also runs the checks again.
                                permissionRefused = false
                                checkForInternetAndProceed()
                            }
                        })
                }

            }
        }

    }
}

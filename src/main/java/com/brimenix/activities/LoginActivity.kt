/*
 * Signs an agent in and preloads their orders before opening the home screen. A click on the login
 * button validates the two fields and posts the email and password to the login service. The
 * IParserListener callbacks route each reply by its request code. A login reply is saved to
 * AppLocalStorage and, if the account is active, starts the orders request for the stored user id;
 * the orders reply replaces every order in the local database and then hands over to HomeActivity.
 * One progress dialog is shown when login starts and stays up across both requests until the
 * orders reply, an error, a lost connection or an inactive account hides it.
 */
package com.brimenix.activities

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brimenix.BaseApplication
import com.brimenix.R
import com.brimenix.dbutils.DbHelper
import com.brimenix.listeners.IParserListener
import com.brimenix.models.OrderModel
import com.brimenix.utils.AppLocalStorage
import com.brimenix.utils.Constants
import com.brimenix.utils.PopUtils
import com.brimenix.utils.StaticUtils
import com.brimenix.wsutils.WSCallBacksListener
import com.brimenix.wsutils.WSUtils
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity(), View.OnClickListener, IParserListener<JsonObject> {

    /**
     * Progress dialog built by PopUtils in initComponents and shared by showProgress and
     * hideProgress across both network calls.
     */
    private var dialog: Dialog? = null
    private var dbHelper: DbHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Root of the window, used as the anchor for the indefinite retry toasts shown when
        // offline.
        rootView = window.decorView.rootView

        initComponents()
    }

    private fun initComponents() {
        dbHelper = DbHelper(this)
        // Starts empty; parseGetOrdersListResponse appends parsed orders to it and addDataInDb
        // writes them out.
        orderArrayList = ArrayList<OrderModel>()

        btnLogin = findViewById<View>(R.id.btnLogin) as TextView
        edtEmailAddress = findViewById<View>(R.id.edtEmailAddress) as EditText
        edtPassword = findViewById<View>(R.id.edtPassword) as EditText

        dialog = PopUtils.progressDialog(this)

        setListeners()
    }

    private fun setListeners() {
        if (btnLogin != null) {
            btnLogin!!.setOnClickListener(this)
        }
    }

    private fun requestForLoginWS() {
        // When offline, shows a Retry action that re-enters this method, so connectivity is
        // checked again before any dialog or request; nothing is sent meanwhile.
        if (!StaticUtils.checkInternetConnection(this@LoginActivity)) {
            StaticUtils.showIndefiniteToast(rootView!!, "Please Check your Internet Connection and Try", "Retry",
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            requestForLoginWS()
                        }
                    })
            return
        }

        showProgress()

        try {

            val emailAddress = edtEmailAddress?.text.toString().trim()
            val password = edtPassword?.text.toString().trim()

            val jsonObj = JSONObject()
            jsonObj.put(Constants.EMAIL_ID, emailAddress)
            jsonObj.put(Constants.PASSWORD, password)

            // The first argument is the stored PREF_CID value; the body is the JSON object above,
            // converted by StaticUtils.getRequestBody.
            val call = BaseApplication.wsClientListenerSSO.loginOrGetAuthToken(
                    AppLocalStorage.getInstance(this).getString(AppLocalStorage.PREF_CID),
                    StaticUtils.getRequestBody(jsonObj))
            // The reply comes back to successResponse, errorResponse or noInternetConnection
            // tagged with REQ_FOR_LOGIN.
            WSCallBacksListener.requestForJsonObject(this@LoginActivity, WSUtils.REQ_FOR_LOGIN, call, this)

        } catch (e: JSONException) {
            e.printStackTrace()
            hideProgress()
        }
    }

    private fun requestForGetOrdersList() {

        if (!StaticUtils.checkInternetConnection(this@LoginActivity)) {
            StaticUtils.showIndefiniteToast(rootView!!, "Please Check your Internet Connection and Try", "Retry",
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            requestForGetOrdersList()
                        }
                    })
            return
        }
        try {

            // Uses the PREF_USER_ID saved by parseLoginResponse; no progress is shown here because
            // the login dialog is still up.
            val call = BaseApplication.wsClientListenerCommerce.getOrdersForAgent(
                    AppLocalStorage.getInstance(this@LoginActivity).getString(AppLocalStorage.PREF_USER_ID))

            WSCallBacksListener.requestForJsonObject(this@LoginActivity, WSUtils.REQ_FOR_GET_ORDERS_LIST, call, this)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Returns the first failing message, or an empty string when all checks pass; checks run in
     * order, so with both fields blank only the email message comes back and focus moves to the
     * email field.
     */
    private fun checkValidations(): String {
        val emailAddress = edtEmailAddress?.text.toString().trim()
        val password = edtPassword?.text.toString().trim()

        if (TextUtils.isEmpty(emailAddress)) {
            edtEmailAddress?.requestFocus()
            return "Please Enter Email Address"
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            edtEmailAddress?.requestFocus()
            return "Please Enter valid Email Address"
        } else if (TextUtils.isEmpty(password)) {
            edtPassword?.requestFocus()
            return "Please Enter Password"
        }
        return ""
    }

    private fun navigateToHomeActivity() {
        startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        // Finishes this activity and those below it in the task, so Back from HomeActivity does
        // not return to login.
        finishAffinity()
    }

    override fun successResponse(requestCode: Int, response: JsonElement?) {
        when (requestCode) {
            WSUtils.REQ_FOR_LOGIN -> {
                // the login response carries the auth token, so its body is not logged
                Log.e("REQ_FOR_LOGIN : ", "response received")
                // The dialog stays shown here; parseLoginResponse chains the orders request.
                parseLoginResponse(response as JsonObject)
            }

            WSUtils.REQ_FOR_GET_ORDERS_LIST -> {
                hideProgress()
                Log.e("REQ_FOR_ORDERS_LIST : ", response.toString())
                parseGetOrdersListResponse(response as JsonObject)
            }
        }
    }

    override fun errorResponse(requestCode: Int, error: String) {
        hideProgress()
        Log.e("REQ_FOR_LOGIN : ", error)
        if (requestCode == WSUtils.REQ_FOR_LOGIN) {
            Log.e("REQ_FOR_LOGIN : ", error)
        }

        StaticUtils.showSimpleToast(this@LoginActivity, error)
    }

    override fun noInternetConnection(requestCode: Int) {
        hideProgress()
        StaticUtils.showSimpleToast(this@LoginActivity, "Please check your internet Connection")
    }

    /**
     * If USER_ID, USER_TYPE or ACCOUNT_STATUS is absent, get() returns null and asString throws;
     * the catch then hides the dialog and no navigation happens.
     */
    private fun parseLoginResponse(jsonObject: JsonObject) {
        try {

            // Email and password are read from the fields again now, so they reflect the field
            // contents at reply time, not at request time.
            AppLocalStorage.getInstance(this@LoginActivity).setString(AppLocalStorage.PREF_EMAIL, edtEmailAddress?.text.toString().trim())
            AppLocalStorage.getInstance(this@LoginActivity).setString(AppLocalStorage.PREF_PASSWORD, edtPassword?.text.toString().trim())
            AppLocalStorage.getInstance(this@LoginActivity).setString(AppLocalStorage.PREF_USER_ID, jsonObject.get(WSUtils.USER_ID).asString)
            AppLocalStorage.getInstance(this@LoginActivity).setString(AppLocalStorage.PREF_USER_TYPE, jsonObject.get(WSUtils.USER_TYPE).asString)
            AppLocalStorage.getInstance(this@LoginActivity).setString(AppLocalStorage.PREF_ACCOUNT_STATUS, jsonObject.get(WSUtils.ACCOUNT_STATUS).asString)
            // Retrofit is rebuilt only when a token came back, and only after that token is
            // stored.
            if (jsonObject.has(WSUtils.TOKEN)) {
                AppLocalStorage.getInstance(this@LoginActivity).setString(AppLocalStorage.PREF_USER_TOKEN, jsonObject.get(WSUtils.TOKEN).asString)
                BaseApplication.RetrofitInitialization.initRetrofit(this)
            }
            // After Constants.QUARTER_SECOND_DELAY, the status is compared with Constants.ACTIVE
            // ignoring case; any other value hides the dialog and shows the status in a toast.
            Handler().postDelayed({
                if (jsonObject.get(WSUtils.ACCOUNT_STATUS).asString.equals(Constants.ACTIVE, ignoreCase = true)) {
                    requestForGetOrdersList()
                } else {
                    hideProgress()
                    StaticUtils.showSimpleToast(this@LoginActivity,
                            "account status is : " + jsonObject.get(WSUtils.ACCOUNT_STATUS).asString)
                }
            }, Constants.QUARTER_SECOND_DELAY)

        } catch (e: Exception) {
            e.printStackTrace()
            hideProgress()
        }
    }

    private var orderArrayList: ArrayList<OrderModel>? = null

    private fun parseGetOrdersListResponse(jsonObject: JsonObject) {
        try {
            // If "data" is missing, the loop throws on null and the outer catch skips addDataInDb,
            // leaving the user on this screen.
            val jsonArray = jsonObject.getAsJsonArray("data")
            for (element in jsonArray) {
                // A bad element is skipped on its own, so a list of 5 with 1 malformed entry
                // stores 4 orders.
                try {
                    val subObject = element.asJsonObject
                    val orderModel = OrderModel(subObject)
                    orderArrayList!!.add(orderModel)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            addDataInDb()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun addDataInDb() {
        // Clears every stored order first, so the table holds only this reply's orders; if an
        // insert throws, the rest are dropped, yet navigation still happens.
        dbHelper?.deleteAllOrders()
        try {
            for (model in orderArrayList!!) {
                dbHelper?.addOrderModelItem(model)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        navigateToHomeActivity()
    }

    fun showProgress() {
        try {
            if (dialog != null) {
                // The isShowing checks make repeated show or hide calls do nothing.
                if (!dialog!!.isShowing)
                    dialog!!.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun hideProgress() {
        try {
            if (dialog != null) {
                if (dialog!!.isShowing)
                    dialog!!.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private var edtEmailAddress: EditText? = null
    private var edtPassword: EditText? = null
    private var btnLogin: TextView? = null

    private var rootView: View? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnLogin -> {
                val validation = checkValidations()
                // An empty validation string means every check passed.
                if (TextUtils.isEmpty(validation))
                    requestForLoginWS()
                else
                    StaticUtils.showSimpleToast(this@LoginActivity, validation)
            }
        }
    }
}

/*
 * A screen that collects a family member's name, email, two phone numbers, age and gender, checks
 * them, and posts them to the commerce web service under a customer ID passed in by the launching
 * intent. onCreate inflates the layout and runs initComponents, which fills the gender list, reads
 * the extras, finds the views and attaches listeners. Tapping save runs checkValidations; an empty
 * result sends the request, and any other result is shown as a toast. A successful response comes
 * back through successResponse and returns a CustomerModel to the caller with RESULT_OK, while the
 * back icon returns RESULT_CANCELED.
 */
package com.brimenix.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import com.brimenix.BaseApplication
import com.brimenix.R
import com.brimenix.listeners.IParserListener
import com.brimenix.models.CustomerModel
import com.brimenix.utils.Constants
import com.brimenix.utils.StaticUtils
import com.brimenix.utils.views.AppEditText
import com.brimenix.utils.views.AppTextView
import com.brimenix.wsutils.WSCallBacksListener
import com.brimenix.wsutils.WSUtils
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is its own listener for clicks, web service results and spinner selection, so each
 * callback below must check which view or request code it was called for.
 */
class AddFamilyMemberActivity : BaseActivity(), View.OnClickListener, IParserListener<JsonObject>,
    AdapterView.OnItemSelectedListener {
    private var edtFirstName: AppEditText? = null
    private var edtLastName: AppEditText? = null
    private var imgBack: ImageView? = null

    private var btnSave: AppTextView? = null
    private var rootView: View? = null
    private var edtEmailAddress: AppEditText? = null
    private var edtPhone1: AppEditText? = null
    private var edtPhone2: AppEditText? = null
    private var edtAge: AppEditText? = null
    private var spinnerGender: Spinner? = null
    /**
     * Stays null unless the extras carry Constants.CUSTOMER_ID, and requestForCreateFamilyMemberWS
     * dereferences it with !!, so the caller must supply it.
     */
    private var customerId: String? = null

    /**
     * The order of these labels fixes the spinner positions, and the chosen label is sent
     * unchanged as the "gender" value.
     */
    private var genders: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_family_member)

        // Anchors the indefinite retry toast shown when there is no connection.
        rootView = window.decorView.rootView
        initComponents()
    }

    private fun initComponents() {
        // Spinner Drop down elements
        genders = ArrayList<String>()
        genders?.add("Male")
        genders?.add("Female")
        genders?.add("Rather Not Say")
        // Genders must be filled before setListeners builds the spinner adapter, and the views
        // must be found before listeners are attached.
        getBundleData()
        setReferences()
        // setting the values in UI
        setListeners()
    }

    private fun getBundleData() {
        // The !! throws if the activity is started with no extras bundle at all, even though the
        // key itself is checked.
        if (intent.extras!!.containsKey(Constants.CUSTOMER_ID)) {
            customerId = intent.extras?.getString(Constants.CUSTOMER_ID)
        }
    }

    private fun setReferences() {
        edtFirstName = findViewById<AppEditText>(R.id.edtFirstName)
        edtLastName = findViewById<AppEditText>(R.id.edtLastName)
        imgBack = findViewById<ImageView>(R.id.imgBack)
        edtEmailAddress = findViewById<AppEditText>(R.id.edtEmailAddress)
        edtPhone1 = findViewById<AppEditText>(R.id.edtPhone1)
        edtPhone2 = findViewById<AppEditText>(R.id.edtPhone2)
        edtAge = findViewById<AppEditText>(R.id.edtAge)
        btnSave = findViewById<AppTextView>(R.id.btnSave)
        spinnerGender = findViewById<Spinner>(R.id.spinnerGender)
    }

    private fun setListeners() {
        btnSave?.setOnClickListener(this)
        imgBack?.setOnClickListener(this)
        spinnerGender?.onItemSelectedListener = this

        val adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, genders!!)
        // Drop down layout style
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)
        // Set the adapter to the spinner
        spinnerGender?.adapter = adapter
    }

    private fun requestForCreateFamilyMemberWS() {
        // When offline, nothing is sent; the toast's Retry action calls this method again, which
        // rechecks the connection and rereads every field at that moment.
        if (!StaticUtils.checkInternetConnection(this)) {
            StaticUtils.showIndefiniteToast(rootView!!,
                "Please Check your Internet Connection and Try",
                "Retry", object : View.OnClickListener {
                    override fun onClick(view: View) {
                        requestForCreateFamilyMemberWS()
                    }
                })
        } else {
            try {
                val jsonObject = JSONObject()

                // Every value is trimmed text, so age goes out as a string such as "34", not a
                // number; the first phone field maps to "phone" and the second to "phone1".
                jsonObject.put("firstName", edtFirstName?.getText().toString().trim())
                jsonObject.put("lastName", edtLastName?.getText().toString().trim())
                // The selected item is one of the genders labels, for example "Rather Not Say".
                jsonObject.put("gender", spinnerGender?.getSelectedItem().toString().trim())
                jsonObject.put("age", edtAge?.getText().toString().trim())
                jsonObject.put("commEmail", edtEmailAddress?.getText().toString().trim())
                jsonObject.put("phone", edtPhone1?.getText().toString().trim())
                jsonObject.put("phone1", edtPhone2?.getText().toString().trim())

                // customerId!! throws a NullPointerException, which the JSONException catch below
                // does not handle.
                val callToServer =
                    BaseApplication.wsClientListenerCommerce.createFamilyMember(customerId!!, StaticUtils.getRequestBody(jsonObject))
                // The result comes back to successResponse or errorResponse tagged with
                // REQ_FOR_ADD_CUSTOMER_FAMILY.
                WSCallBacksListener.requestForJsonObject(
                    this,
                    WSUtils.REQ_FOR_ADD_CUSTOMER_FAMILY, callToServer,
                    this
                )
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgBack -> {
                setResult(RESULT_CANCELED)
                finish()
            }

            R.id.btnSave -> {
                val errorMessage = checkValidations()
                // An empty string means every check passed; any other value is the message for the
                // first failed field.
                if (TextUtils.isEmpty(errorMessage)) {
                    requestForCreateFamilyMemberWS()
                } else {
                    StaticUtils.showSimpleToast(this, errorMessage)
                }
            }
        }
    }

    private fun checkValidations(): String {
        if (TextUtils.isEmpty(edtFirstName?.getText().toString().trim())) {
            edtFirstName?.requestFocus()
            return "Please Enter First Name"
        } else if (TextUtils.isEmpty(edtLastName?.getText().toString().trim())) {
            edtLastName?.requestFocus()
            return "Please Enter Last Name"
        } else if (!Patterns.EMAIL_ADDRESS.matcher(edtEmailAddress?.getText().toString().trim())
                .matches()
        ) {
            edtEmailAddress?.requestFocus()
            return "Please Enter valid Email Address"
        } else if (TextUtils.isEmpty(edtEmailAddress?.getText().toString().trim())) {
            edtEmailAddress?.requestFocus()
            return "Please Enter Email Address"
        } else if (TextUtils.isEmpty(edtPhone1?.getText().toString().trim())) {
            edtPhone1?.requestFocus()
            return "Please Enter Phone Number"
        } else if (edtPhone1?.getText().toString().trim().length < 10) {
            edtPhone1?.requestFocus()
            return "Please Enter atleast 10 digits"
        } else if (TextUtils.isEmpty(edtAge?.getText().toString().trim())) {
            edtAge?.requestFocus()
            return "Please Enter Age"
        } else if (spinnerGender?.getSelectedItem() == -1 || TextUtils.isEmpty(spinnerGender?.getSelectedItem().toString().trim())) {
            return "Please Select Gender"
        } else {
            return ""
        }
    }

    /**
     * Responses with other request codes are ignored, and the cast requires the body to be a JSON
     * object.
     */
    override fun successResponse(requestCode: Int, response: JsonElement?) {
        if (requestCode == WSUtils.REQ_FOR_ADD_CUSTOMER_FAMILY) {
            Log.e("ADD_CUSTOMER_FAMILY : ", response.toString())
            parseReqForAddFamilyMemberResponse(response as JsonObject)
        }
    }

    /**
     * If CustomerModel construction throws, the stack trace is printed and the screen stays open
     * with no result set.
     */
    private fun parseReqForAddFamilyMemberResponse(jsonObject: JsonObject) {
        try {
            val intent = Intent()
            val familyMember = CustomerModel(jsonObject)
            // The caller reads the new member from the "familyMember" extra.
            intent.putExtra("familyMember", familyMember)
            setResult(RESULT_OK, intent)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The screen stays open after an error, so the user can tap save again to resend.
     */
    override fun errorResponse(requestCode: Int, error: String) {
        StaticUtils.showSimpleToast(this, error)
    }

    /**
     * Being offline is already handled before sending, in requestForCreateFamilyMemberWS.
     */
    override fun noInternetConnection(requestCode: Int) {}

    /**
     * Gender is read from the spinner when the request is built, so this selection value is not
     * stored.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = parent?.getItemAtPosition(position).toString()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}

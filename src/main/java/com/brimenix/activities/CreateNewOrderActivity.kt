/*
 * Builds a new order by pairing one chosen product with one chosen member from a customer's family
 * list. On start it reads orderId, customerId and locationId from the launching intent, requests
 * the family list and shows it in a RecyclerView through CustomersAdapter. The product and any new
 * member come from AddProductsActivity and AddFamilyMemberActivity and return through
 * onActivityResult, which updates productModel or the shared list. Create Order checks both
 * choices, posts them with the coupon code, and on success opens OrderDetailActivity and finishes.
 * Both web requests share one progress dialog and one set of callbacks, told apart by request
 * code.
 */
package com.brimenix.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.brimenix.BaseApplication
import com.brimenix.R
import com.brimenix.adapters.CustomersAdapter
import com.brimenix.listeners.IClickListener
import com.brimenix.listeners.IParserListener
import com.brimenix.models.CustomerModel
import com.brimenix.models.OrderModel
import com.brimenix.models.ProductModel
import com.brimenix.utils.Constants
import com.brimenix.utils.PopUtils
import com.brimenix.utils.StaticUtils
import com.brimenix.utils.views.AppEditText
import com.brimenix.utils.views.AppTextView
import com.brimenix.wsutils.WSCallBacksListener
import com.brimenix.wsutils.WSUtils
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.json.JSONException

/**
 * Gets row taps from the adapter through IClickListener, button taps through View.OnClickListener,
 * and web results through the errorResponse, noInternetConnection and successResponse callbacks.
 */
class CreateNewOrderActivity : BaseActivity(), IClickListener, View.OnClickListener, IParserListener<JsonObject> {


    private lateinit var rootView: View
    private var imgBack: ImageView? = null
    private var txtSalePrice: AppTextView? = null
    private var txtCreateNewFamilyMember: AppTextView? = null
    private var txtAddProduct: AppTextView? = null
    private var edtCouponCode: AppEditText? = null
    private var txtApply: AppTextView? = null
    private var txtRegularPrice: AppTextView? = null
    private var txtProduct: AppTextView? = null
    private var cardOrderBody: CardView? = null
    private lateinit var recyclerView: RecyclerView
    /**
     * Created once in initComponents; showProgress and hideProgress open and close it around each
     * request.
     */
    var dialog : Dialog? =null

    /**
     * Stays null until a product comes back from AddProductsActivity, and checkValidations refuses
     * to create an order while it is null.
     */
    private var productModel: ProductModel? = null

    private lateinit var customersAdapter: CustomersAdapter
    /**
     * The adapter is given this same list, so every change to it is followed by
     * notifyDataSetChanged; which member is chosen is kept in each item's isSelected flag.
     */
    private lateinit var customersArrayList: ArrayList<CustomerModel>
    private var txtCreateOrder: AppTextView? = null
    /**
     * customerId is forced non-null when the family list request is built, and orderId when the
     * create-order request is built.
     */
    private var orderId: String? = null
    private var customerId: String? = null
    private var locationId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_order)
        // Used as the anchor view for the retry prompts shown by StaticUtils.showIndefiniteToast.
        rootView = window.decorView.rootView
        initComponents()
    }

    /**
     * The order of these calls matters: the list must exist before setReferences builds the
     * adapter over it, and customerId must be read before the family list request uses it.
     */
    private fun initComponents() {
        dialog = PopUtils.SimpleProgressDialog(this)
        getBundleData()
        customersArrayList = ArrayList()
        setReferences()
        requestForGetCustomersList()
    }

    /**
     * Any extra that is missing leaves its field null; if the intent has no extras at all, the
     * forced unwrap lands in the catch and all three fields stay null.
     */
    private fun getBundleData() {
        try {
            val bundle = intent.extras!!
            if (bundle.containsKey("orderId")) {
                this.orderId = bundle.getString("orderId")
            }
            if (bundle.containsKey("customerId")) {
                this.customerId = bundle.getString("customerId")
            }
            if (bundle.containsKey("locationId")) {
                this.locationId = bundle.getString("locationId")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * When offline, nothing is sent and the retry action calls this method again; otherwise the
     * result arrives in successResponse or errorResponse under REQ_FOR_GET_CUSTOMER_FAMILY_LIST.
     */
    private fun requestForGetCustomersList() {
        if (!StaticUtils.checkInternetConnection(this)) {
            StaticUtils.showIndefiniteToast(
                rootView, "Please Check your Internet Connection and Try",
                "Retry",
                View.OnClickListener { requestForGetCustomersList() })
            return
        }

        try {
            showProgress()
            WSCallBacksListener.requestForJsonObject(
                this,
                WSUtils.REQ_FOR_GET_CUSTOMER_FAMILY_LIST,
                BaseApplication.wsClientListenerCommerce.getCustomerFamilyList(customerId!!),
                this
            )
        } catch (e: JSONException) {
            // Only a JSONException raised while building the request is caught here, and the
            // dialog shown just before is closed.
            e.printStackTrace()
            hideProgress()
        }

    }

    /**
     * The product picked there comes back in onActivityResult under Constants.ADD_PRODUCT.
     */
    private fun openSearchProductsScreen() {
        val intent = Intent(this, AddProductsActivity::class.java)
        intent.putExtra(Constants.LOCATION_ID, locationId)
        startActivityForResult(intent, Constants.ADD_PRODUCT)
        overridePendingTransition(
            R.anim.enter_from_right,
            R.anim.exit_to_left
        )
    }

    /**
     * The new member comes back in onActivityResult under Constants.CREATE_FAMILY_MEMBER_FRAGMENT
     * and is added to the list.
     */
    private fun openAddFamilyMembersScreen() {
        val addFamilyMemberIntent = Intent(this, AddFamilyMemberActivity::class.java)
        addFamilyMemberIntent.putExtra(Constants.CUSTOMER_ID, customerId)
        startActivityForResult(addFamilyMemberIntent, Constants.CREATE_FAMILY_MEMBER_FRAGMENT)
        overridePendingTransition(
            R.anim.enter_from_right,
            R.anim.exit_to_left
        )
    }

    private fun setReferences() {
        this.txtAddProduct = findViewById(R.id.txtAddProduct)
        this.txtSalePrice = findViewById(R.id.txtSalePrice)
        this.txtCreateOrder = findViewById(R.id.txtCreateOrder)
        this.txtApply = findViewById(R.id.txtApply)
        this.edtCouponCode = findViewById(R.id.edtCouponCode)
        this.txtRegularPrice = findViewById(R.id.txtRegularPrice)
        this.txtProduct = findViewById(R.id.txtProduct)
        this.imgBack = findViewById(R.id.imgBack)
        this.cardOrderBody = findViewById(R.id.cardOrderBody)
        this.txtCreateNewFamilyMember = findViewById(R.id.txtCreateNewFamilyMember)
        this.recyclerView = findViewById(R.id.recyclerView)
        setListeners()
        setFamilyMembersAdapter()
        // Nested scrolling is turned off on both the list and relScrolling, so scroll gestures are
        // not passed between them.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        ViewCompat.setNestedScrollingEnabled(findViewById(R.id.relScrolling), false)
    }


    private fun setListeners() {
        txtCreateNewFamilyMember?.setOnClickListener(this)
        imgBack?.setOnClickListener(this)
        txtAddProduct?.setOnClickListener(this)
        txtApply?.setOnClickListener(this)
        txtCreateOrder?.setOnClickListener(this)
    }

    private fun setFamilyMembersAdapter() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        customersAdapter = CustomersAdapter(this, customersArrayList, this)
        recyclerView.adapter = customersAdapter
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.imgBack -> onBackPressed()

            R.id.txtCreateOrder -> {
                checkValidations()
            }
            R.id.txtAddProduct -> {
                openSearchProductsScreen()
            }

            // A code that is blank or only spaces shows no toast; the field is read again and sent
            // with the order in requestForCreateOrderWS.
            R.id.txtApply -> {
                val couponCode = edtCouponCode?.text.toString()
                if (!TextUtils.isEmpty(couponCode.trim())) {
                    StaticUtils.showSimpleToast(
                        this,
                        "Applied Coupon Code"
                    )
                }

            }

            R.id.txtCreateNewFamilyMember -> {
                openAddFamilyMembersScreen()
            }

        }

    }

    /**
     * Returns the first member whose flag is true, or null if none is; isSelected is forced
     * non-null, so every model must carry a value for it.
     */
    private fun getSelectedFamilyMember(): CustomerModel? {
        var customerModel: CustomerModel? = null
        for (member in customersArrayList) {
            if (member.isSelected!!) {
                customerModel = member
                break
            }
        }
        return customerModel
    }

    /**
     * The product is checked before the member, so with neither chosen only the product message
     * shows.
     */
    private fun checkValidations() {
        if (productModel == null) {
            StaticUtils.showSimpleToast(this, "Please Select a product for creating order.")
        } else if (getSelectedFamilyMember() == null) {
            StaticUtils.showSimpleToast(
                this,
                "Please Select a Family Member  for creating order."
            )

        } else {
            requestForCreateOrderWS()
        }

    }

    private fun requestForCreateOrderWS() {

        if (!StaticUtils.checkInternetConnection(this)) {

            StaticUtils.showIndefiniteToast(
                rootView, "Please Check your Internet Connection and Try",
                "Retry",
                View.OnClickListener { requestForCreateOrderWS() })
            return
        }

        // selling carries the product's salePrice; the coupon code is trimmed, so an empty field
        // sends an empty string.
        val hashMap = HashMap<String, String>()
        hashMap["productId"] = productModel!!.productId!!
        hashMap["catalogId"] = productModel!!.catalogId!!
        hashMap["selling"] = productModel!!.salePrice!!
        hashMap["customerId"] = getSelectedFamilyMember()!!.customerId!!
        hashMap["productId"] = productModel!!.productId!!
        val couponCode = edtCouponCode?.text.toString()
        hashMap["couponCode"] = couponCode.trim()
        try {
            showProgress()
            WSCallBacksListener.requestForJsonObject(
                this,
                WSUtils.REQ_FOR_CREATE_NEW_ORDER,
                BaseApplication.wsClientListenerCommerce.createNewOrder(
                    orderId!!,
                    hashMap
                ),
                this
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            hideProgress()
        }

    }

    /**
     * Clears every flag and then sets the tapped row's flag, so only one member is ever selected;
     * for example, tapping row 2 after row 0 leaves only item 2 set.
     */
    override fun onClick(
        view: View,
        position: Int
    ) {

        for (member in customersArrayList) {
            member.isSelected = false
        }
        customersArrayList.get(position).isSelected = true
        customersAdapter.notifyDataSetChanged()
    }

    /**
     * Long presses on a row do nothing.
     */
    override fun onLongClick(
        view: View,
        position: Int
    ) {

    }


    /**
     * Every error closes the dialog and shows the message, but only family list errors are also
     * logged.
     */
    override fun errorResponse(
        requestCode: Int,
        error: String
    ) {
        hideProgress()
        StaticUtils.showSimpleToast(this, error)
        if (requestCode == WSUtils.REQ_FOR_GET_CUSTOMER_FAMILY_LIST) {
            Log.e("GET_CUSTOMER_FAMILY : ", error)
        }
    }


    override fun noInternetConnection(
        requestCode: Int
    ) {
        hideProgress()
        StaticUtils.showSimpleToast(this, "Please check your internet Connection")
    }


    /**
     * The request code picks the parser: the family list response is cast to JsonArray and the
     * create-order response to JsonObject, so a response of any other shape fails that cast.
     */
    override fun successResponse(
        requestCode: Int,
        response: JsonElement?
    ) {
        hideProgress()
        if (requestCode == WSUtils.REQ_FOR_GET_CUSTOMER_FAMILY_LIST) {
            Log.e("GET_CUSTOMER_FAMILY : ", response.toString())
            parseGetCustomersFamilyListResponse(response as JsonArray)
        } else if (requestCode == WSUtils.REQ_FOR_CREATE_NEW_ORDER) {
            Log.e("CREATE_NEW_ORDER : ", response.toString())
            parseCreateNewOrderResponse(response as JsonObject)
        }
    }

    /**
     * If building the OrderModel or navigating throws, the error is only printed and the user
     * stays on this screen.
     */
    private fun parseCreateNewOrderResponse(jsonObject: JsonObject) {
        try {
            val orderModel = OrderModel(jsonObject)
            navigateToItemDetails(orderModel)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Only RESULT_OK is handled, so a cancelled product pick keeps the earlier product. A returned
     * product replaces productModel and refreshes the card, and a returned member is added to the
     * list without being selected.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.ADD_PRODUCT) {
                if (data!!.hasExtra("productModel")) {
                    if (data.getSerializableExtra("productModel") != null) {
                        productModel = data.getSerializableExtra("productModel") as ProductModel
                        fillProductData()
                    }

                }

            } else if (requestCode == Constants.CREATE_FAMILY_MEMBER_FRAGMENT) {
                if (data!!.hasExtra("familyMember")) {
                    if (data.getSerializableExtra("familyMember") != null) {
                        val customerModel = data.getSerializableExtra("familyMember") as CustomerModel
                        customersArrayList.add(customerModel)
                        customersAdapter.notifyDataSetChanged()
                    }

                }

            }
        }

    }

    /**
     * Hides the order card when no product is set. Otherwise it shows the name, the regular price
     * struck through in red through HTML, and the sale price, each with the rupee sign; for
     * example, a regularPrice of 500 is shown struck through as ₹ 500.
     */
    private fun fillProductData() {
        if (productModel == null) {
            cardOrderBody?.setVisibility(View.GONE)
        } else {
            cardOrderBody?.setVisibility(View.VISIBLE)
            txtProduct?.setText(productModel?.productName)
            txtRegularPrice?.setText(
                StaticUtils.setTextHTML(
                    "<strike><font color='#FF0000'>₹ " + productModel?.regularPrice + "</font></strike>"
                )
            )
            txtSalePrice?.setText("₹ " + productModel?.salePrice)
        }

    }

    /**
     * Clearing first makes a reload replace the list rather than add to it. Each element is parsed
     * on its own, so a malformed member is skipped while the rest still load, and an empty array
     * leaves an empty list that the adapter is still told about.
     */
    private fun parseGetCustomersFamilyListResponse(customersArray: JsonArray) {
        try {
            customersArrayList.clear()
            if (customersArray.size() > 0) {
                for (jsonElement in customersArray) {
                    try {
                        customersArrayList.add(CustomerModel(jsonElement.getAsJsonObject()))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            customersAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Sends the created order's ids on to the details screen and finishes this one, so going back
     * from the details does not return here.
     */
    private fun navigateToItemDetails(orderModel: OrderModel) {
        val intent = Intent(this, OrderDetailActivity::class.java)
        intent.putExtra("orderId", orderModel.orderId!!)
        intent.putExtra("customerId", orderModel.customerId!!)
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    /**
     * Skips a missing dialog and one that is already showing, so repeated calls do not show it
     * twice.
     */
    private fun showProgress() {
        try {
            if (dialog != null) {
                if (!dialog!!.isShowing) {
                    dialog!!.show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Dismisses only a dialog that is showing, so a callback that arrives after the dialog has
     * closed does no harm.
     */
    private fun hideProgress() {
        try {
            if (dialog != null) {
                if (dialog!!.isShowing) {
                    dialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}

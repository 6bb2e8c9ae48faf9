/*
 * Shows one order, fetched by the id passed in the launching intent, and drives the field actions
 * on it: calling the customer, navigation, payment capture, barcode scanning, delivery to lab,
 * photo and signature uploads, and adding or cancelling products. Every web call goes through
 * WSCallBacksListener with a request code, and successResponse routes on that code to a parse
 * method. Most parse paths end in setDataFromApi, which rebuilds orderDetailsModel and refreshes
 * every view, the button states, the map and the product list. Nearly all handlers read
 * orderDetailsModel, so they assume a details response has already arrived. Child screens report
 * back through onActivityResult, and each result turns into a web request.
 */
package com.brimenix.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout

import com.brimenix.BaseApplication
import com.brimenix.R
import com.brimenix.adapters.ProductsAdapter
import com.brimenix.dbutils.DbHelper
import com.brimenix.listeners.IClickListener
import com.brimenix.listeners.IParserListener
import com.brimenix.listeners.ISearchClickListener
import com.brimenix.models.OrderDetailsModel
import com.brimenix.models.OrderProducts
import com.brimenix.models.ProductModel
import com.brimenix.utils.Constants
import com.brimenix.utils.PopUtils
import com.brimenix.utils.RuntimePermissionUtils
import com.brimenix.utils.StaticUtils
import com.brimenix.utils.views.AppTextView
import com.brimenix.wsutils.WSCallBacksListener
import com.brimenix.wsutils.WSUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call

/**
 * One class serves as the click listener for its own views, the parser listener for every web
 * response, the row listener for the product and inventory lists, the map callback and the
 * receiver of the payment choice. The overloads are told apart by their parameters: onClick(View?)
 * handles screen buttons, onClick(View, Int) handles list rows, and onClick(String) handles the
 * payment dropdown.
 */
class OrderDetailActivity : BaseActivity(), View.OnClickListener, IParserListener<JsonObject>, IClickListener, OnMapReadyCallback, ISearchClickListener {

    /**
     * Null until the first details response arrives. setDataFromApi replaces it wholesale, while
     * the payment and delete parsers patch single fields in place without a reload.
     */
    var orderDetailsModel: OrderDetailsModel? = null
    var dbHelper: DbHelper? = null
    /**
     * Stays an empty string when the intent has no extras; setData then sends no request.
     * getString may also return null, which TextUtils.isEmpty treats the same way.
     */
    var orderId: String? = ""
    /**
     * Anchor view for the indefinite retry toasts. It is dereferenced with !!, so every request
     * method needs onCreate to have finished.
     */
    private var rootView: View? = null
    /**
     * A single progress dialog shared by all requests; showProgress and hideProgress guard it so
     * repeated calls do nothing.
     */
    var dialog: Dialog?= null
    var productsAdapter: ProductsAdapter?= null
    var txtTRFImage: AppTextView?= null
    var txtHeading: AppTextView? = null
    var recyclerViewProducts: RecyclerView?= null
    var imgBack: ImageView? = null
    var imgNavigate: ImageView? = null
    var txtScanBarcode: AppTextView? = null
    var txtAddress1: AppTextView? = null
    var txtAddress2: AppTextView? = null
    var txtAddress3: AppTextView? = null
    var txtAddress4: AppTextView? = null
    var txtInsuranceImage: AppTextView? = null
    var txtAddressSP1: AppTextView? = null
    var txtAddressSP3: AppTextView? = null
    var txtAddressSP4: AppTextView? = null
    var txtDeliverToLab: AppTextView? = null
    var txtLocation: AppTextView? = null
    var txtPhone: AppTextView? = null
    var txtDoctorConsultationRequired: AppTextView? = null
    var txtReportHardCopyRequired: AppTextView? = null
    var txtSampleCollectionTime: AppTextView? = null
    var txtSampleCollectionDate: AppTextView? = null
    var txtBookedSource: AppTextView? = null
    var txtSampleName: AppTextView? = null
    var txtOrderStatus: AppTextView? = null
    var txtPaymentStatus: AppTextView? = null
    var txtOrderId: AppTextView? = null
    var txtLocationError: AppTextView? = null
    var txtOrderBackendStatus: AppTextView? = null
    var txtAge: AppTextView? = null
    var txtGender: AppTextView? = null
    var txtEmail: AppTextView? = null
    var txtVisitingCharges: AppTextView? = null
    var txtCollectableAmount: AppTextView? = null
    var txtCreateNewDependantOrder: AppTextView? = null
    var txtName: AppTextView? = null
    var txtOrderGross: AppTextView? = null
    var txtGrossDiscount: AppTextView? = null
    var txtGrossTax: AppTextView? = null
    var txtGrossShipping: AppTextView? = null
    var txtGrandTotal: AppTextView? = null
    var txtAddProduct: AppTextView? = null
    var txtCapturePayment: AppTextView? = null
    var txtAssignToCCQ: AppTextView? = null
    var txtFillCustomerDetails: AppTextView? = null
    /**
     * MapView needs its lifecycle forwarded by this activity; see initializeMapView, setMapData
     * and onDestroy.
     */
    internal var mapView: MapView? = null
    /**
     * Set only in onMapReady; setMapData falls back to the error label while it is null.
     */
    internal var map: GoogleMap? = null
    internal var isMapReady = false
    /**
     * Product ids already on the order. The list is rebuilt on each details load and handed to
     * AddProductsActivity as "productIdsList".
     */
    var orderProductIds: ArrayList<String>? = null
    /**
     * False by default, so an ordinary reload never opens the inventory list on its own.
     */
    private var needToShowScanPopup: Boolean = false
    var relInsurance: LinearLayout? = null
    var txtInsurance: AppTextView? = null
    var txtIDCard: AppTextView? = null
    var txtFreeCholestrolTest: AppTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)
        // The decor view exists once setContentView has run, so it is captured here for use as the
        // retry toast anchor.
        rootView = window.decorView.rootView
        initComponents()
    }

    /**
     * The order matters: dialog must exist and orderId must be read before setReferences, because
     * setReferences ends in setData, which shows the progress dialog and sends the details
     * request.
     */
    private fun initComponents() {
        dbHelper = DbHelper(this)
        dialog = PopUtils.SimpleProgressDialog(this)
        getBundleData()
        setReferences()
    }

    /**
     * Without extras, orderId keeps its empty default and no request is sent.
     */
    private fun getBundleData() {
        if (intent.extras != null) {
            orderId = intent.extras!!.getString("orderId")
        }
    }

    /**
     * All views are bound before setData sends the request. The response handler writes to several
     * of these through !!, so a view missing from the layout would abort setDataFromApi partway.
     */
    private fun setReferences() {
        txtName = findViewById(R.id.txtName)
        txtOrderGross = findViewById(R.id.txtOrderGross)
        txtGrossDiscount = findViewById(R.id.txtGrossDiscount)
        txtGrossTax = findViewById(R.id.txtGrossTax)
        txtGrossShipping = findViewById(R.id.txtGrossShipping)
        txtGrandTotal = findViewById(R.id.txtGrandTotal)
        txtEmail = findViewById(R.id.txtEmail)
        txtGender = findViewById(R.id.txtGender)
        txtAge = findViewById(R.id.txtAge)
        txtCollectableAmount = findViewById(R.id.txtCollectableAmount)
        txtCreateNewDependantOrder = findViewById(R.id.txtCreateNewDependantOrder)
        mapView = findViewById(R.id.mapView)
        imgBack = findViewById(R.id.imgBack)
        txtHeading = findViewById(R.id.txtHeading)
        txtAssignToCCQ = findViewById(R.id.txtAssignToCCQ)
        txtCapturePayment = findViewById(R.id.txtCapturePayment)
        txtDeliverToLab = findViewById(R.id.txtDeliverToLab)
        imgNavigate = findViewById(R.id.imgNavigate)
        txtAddProduct = findViewById(R.id.txtAddProduct)
        txtLocationError = findViewById(R.id.txtLocationError)
        txtAddress1 = findViewById(R.id.txtAddress1)
        txtAddress2 = findViewById(R.id.txtAddress2)
        txtAddress3 = findViewById(R.id.txtAddress3)
        txtAddress4 = findViewById(R.id.txtAddress4)
        txtLocation = findViewById(R.id.txtLocation)
        txtPhone = findViewById(R.id.txtPhone)
        txtSampleName = findViewById(R.id.txtSampleName)
        txtAddressSP1 = findViewById(R.id.txtAddressSP1)
        txtAddressSP3 = findViewById(R.id.txtAddressSP3)
        txtAddressSP4 = findViewById(R.id.txtAddressSP4)
        txtScanBarcode = findViewById(R.id.txtScanBarcode)
        txtOrderStatus = findViewById(R.id.txtOrderStatus)
        txtOrderBackendStatus = findViewById(R.id.txtOrderBackendStatus)
        txtPaymentStatus = findViewById(R.id.txtPaymentStatus)
        txtOrderId = findViewById(R.id.txtOrderId)
        txtSampleCollectionTime = findViewById(R.id.txtSampleCollectionTime)
        txtSampleCollectionDate = findViewById(R.id.txtSampleCollectionDate)
        txtBookedSource = findViewById(R.id.txtBookedSource)
        txtTRFImage = findViewById(R.id.txtTRFImage)
        recyclerViewProducts = findViewById(R.id.recyclerViewProducts)
        txtReportHardCopyRequired = findViewById(R.id.txtReportHardCopyRequired)
        txtDoctorConsultationRequired = findViewById(R.id.txtDoctorConsultationRequired)
        txtVisitingCharges = findViewById(R.id.txtVisitingCharges)
        relInsurance = findViewById(R.id.relInsurance)
        txtInsurance = findViewById(R.id.txtInsurance)
        txtInsuranceImage = findViewById(R.id.txtInsuranceImage)
        txtIDCard = findViewById(R.id.txtIDCard)
        txtFillCustomerDetails = findViewById(R.id.txtFillCustomerDetails)
        txtFreeCholestrolTest = findViewById(R.id.txtFreeCholestrolTest)
        setListeners()
        setData()
    }

    /**
     * Every clickable view routes to the single onClick(View?) below, which switches on the view
     * id.
     */
    private fun setListeners() {
        imgBack?.setOnClickListener(this)
        txtTRFImage?.setOnClickListener(this)
        txtCreateNewDependantOrder?.setOnClickListener(this)
        txtPhone?.setOnClickListener(this)
        imgNavigate?.setOnClickListener(this)
        txtAddProduct?.setOnClickListener(this)
        txtScanBarcode?.setOnClickListener(this)
        txtDeliverToLab?.setOnClickListener(this)
        txtAssignToCCQ?.setOnClickListener(this)
        txtCapturePayment?.setOnClickListener(this)
        txtInsuranceImage?.setOnClickListener(this)
        txtIDCard?.setOnClickListener(this)
        txtFillCustomerDetails?.setOnClickListener(this)
    }

    /**
     * The only place the first load starts; an empty or null orderId leaves the screen unfilled.
     */
    private fun setData() {
        if (!TextUtils.isEmpty(orderId)) {
            Log.e("orderId : ", orderId)
            requestForOrderDetailsWS(orderId!!)
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and needs no call permission;
     * Uri.fromParts takes care of encoding the number.
     */
    private fun openCallIntent() {
        if (TextUtils.isEmpty(orderDetailsModel?.customerObject?.phone)) {
            StaticUtils.showSimpleToast(this, "Number blank")
        } else {
            val phoneNumber = orderDetailsModel?.customerObject?.phone
            val callIntent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null))
            startActivity(callIntent)
        }
    }

    /**
     * Failures while showing are caught and printed, so the request that follows is still sent.
     */
    private fun showProgress() {
        try {
            if (dialog != null && !dialog!!.isShowing) {
                dialog?.show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called first in every callback, so the spinner closes whatever the outcome.
     */
    private fun hideProgress() {
        try {
            if (dialog != null && dialog!!.isShowing) {
                dialog?.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When offline, no progress is shown; instead an indefinite toast offers Retry, which calls
     * this method again with the same id. When online, the reply arrives asynchronously in
     * successResponse under REQ_FOR_GET_ORDERS_DETAILS.
     */
    private fun requestForOrderDetailsWS(orderId: String) {
        try {
            if (!StaticUtils.checkInternetConnection(this)) {
                StaticUtils.showIndefiniteToast(rootView!!, "Please Check your Internet Connection and Try", "Retry", object : View.OnClickListener {
                    override fun onClick(view: View) {
                        requestForOrderDetailsWS(orderId)
                    }
                })
                return
            }
            showProgress()
            WSCallBacksListener.requestForJsonObject(this, WSUtils.REQ_FOR_GET_ORDERS_DETAILS, BaseApplication.wsClientListenerCommerce.getOrderDetails(orderId), this)
        } catch (e: JSONException) {
            e.printStackTrace()
            hideProgress()
        }
    }

    /**
     * Uploads every attachment kind, not only TRF: photoType ("TRF", "InsImage", "InsIDCard" or
     * "SIGNATURE") is sent as attachmentType. Before calling, mCurrentPhotoPath must point at the
     * file and photoType must be set. successResponse clears photoType when the upload succeeds.
     */
    private fun requestForSubmitTRFImage() {
        if (!StaticUtils.checkInternetConnection(this)) {
            StaticUtils.showIndefiniteToast(rootView!!, "Please Check your Internet Connection and Try", "Retry", object : View.OnClickListener {
                override fun onClick(view: View) {
                    requestForSubmitTRFImage()
                }
            })
            return
        }

        showProgress()
        try {
            // The form holds four parts: the file under "file" with its own name, plus
            // orderHeaderId, an empty orderProductId and attachmentType as plain string bodies.
            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)
            val mediaType = MediaType.parse("image/*")
            val imageFile = File(mCurrentPhotoPath)
            val requestBody = RequestBody.create(mediaType, imageFile)
            builder.addFormDataPart("file", imageFile.name, requestBody)

            builder.addFormDataPart("orderHeaderId", null, StaticUtils.getStringRequestBody(orderDetailsModel?.orderId!!))
            builder.addFormDataPart("orderProductId", null, StaticUtils.getStringRequestBody(""))
            builder.addFormDataPart("attachmentType", null, StaticUtils.getStringRequestBody(photoType))

            val call: Call<JsonElement> = BaseApplication.wsClientListenerCommerce.addAttachmentToOrder(builder.build())
            WSCallBacksListener.requestForJsonObject(this, WSUtils.REQ_FOR_UPLOAD_ATTACHEMENT, call, this)
        } catch (e: JSONException) {
            e.printStackTrace()
            hideProgress()
        }
    }

    /**
     * Unlike the details request, no progress dialog is shown here. productId, catalogId and
     * salePrice of the chosen product are all required. Success leads to a full reload through
     * parseAddProductResponse.
     */
    private fun requestForAddProductWS(productModelToAdd: ProductModel) {
        if (!StaticUtils.checkInternetConnection(this)) {
            StaticUtils.showIndefiniteToast(rootView!!, "Please Check your Internet Connection and Try", "Retry", object : View.OnClickListener {
                override fun onClick(view: View) {
                    requestForAddProductWS(productModelToAdd)
                }
            })
            return
        }
        try {
            WSCallBacksListener.requestForJsonObject(this, WSUtils.REQ_FOR_ADD_PRODUCT, BaseApplication.wsClientListenerCommerce.addProductToOrder(orderId!!,
                    productModelToAdd.productId!!, productModelToAdd.catalogId!!, productModelToAdd.salePrice!!), this)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Mode and amount come from onClick(String). This request goes to the payment client, not the
     * commerce client. When no order id is loaded, it returns without any message.
     */
    private fun requestForUpdatePaymentStatusWS(paymentMode: String?, amount: String?) {
        if (!StaticUtils.checkInternetConnection(this)) {
            StaticUtils.showIndefiniteToast(rootView!!, "Please Check your Internet Connection and Try", "Retry", object : View.OnClickListener {
                override fun onClick(view: View) {
                    requestForUpdatePaymentStatusWS(paymentMode, amount)
                }
            })
            return
        }
        if (TextUtils.isEmpty(orderDetailsModel?.orderId)) {
            return
        }
        try {
            val call: Call<JsonElement> = BaseApplication.wsClientListenerPayment.updatePayment(orderDetailsModel!!.orderId!!,
                    paymentMode!!, amount!!)
            WSCallBacksListener.requestForJsonObject(this, WSUtils.REQ_FOR_UPDATE_PAYMENT_STATUS, call, this)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The body is a JSON object with ORDER_BACKEND_STATUS set to "DELIVERED_TO_LAB". The reply is
     * handled by parseOrderBackendStatusDetails, which rebuilds the whole screen from it.
     */
    private fun requestForDeliverToLab() {
        if (!StaticUtils.checkInternetConnection(this)) {
            StaticUtils.showIndefiniteToast(rootView!!, "Please Check your Internet Connection and Try", "Retry", object : View.OnClickListener {
                override fun onClick(view: View) {
                    requestForDeliverToLab()
                }
            })
            return
        }
        if (TextUtils.isEmpty(orderDetailsModel?.orderId)) {
            return
        }
        try {
            val jsonObject = JSONObject()
            jsonObject.put(WSUtils.ORDER_BACKEND_STATUS, "DELIVERED_TO_LAB")
            val call: Call<JsonElement> = BaseApplication.wsClientListenerCommerce.updateOrderBackendStatus(orderDetailsModel?.orderId!!, StaticUtils.getRequestBody(jsonObject))
            WSCallBacksListener.requestForJsonObject(this, WSUtils.REQ_FOR_ORDER_BACKEND_STATUS, call, this)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Index in orderProductsArrayList of the product being cancelled. It is set in the
     * confirmation dialog just before the request. A value of -1 makes parseDeleteProductResponse
     * skip marking any row.
     */
    private var deletePos: Int?= -1
    /**
     * Identifies the product to the server by the order id and that product's productId, not by
     * its list position.
     */
    private fun requestForDeleteProductWS(orderProduct: OrderProducts) {
        if (!StaticUtils.checkInternetConnection(this)) {
            StaticUtils.showIndefiniteToast(rootView!!, "Please Check your Internet Connection and Try", "Retry", object : View.OnClickListener {
                override fun onClick(view: View) {
                    requestForDeleteProductWS(orderProduct)
                }
            })
            return
        }
        val call: Call<JsonElement> = BaseApplication.wsClientListenerCommerce.deleteProductFromOrder(orderDetailsModel!!.orderId!!, orderProduct.productId!!)
        WSCallBacksListener.requestForJsonObject(this, WSUtils.REQ_FOR_DELETE_PRODUCT, call, this)
    }

    /**
     * Sends a JSON body with BARCODE set to the scanned or typed value, under the intent's orderId
     * and the inventory's id. Success goes to parseBarcodeResponse, which reloads the order.
     */
    internal fun requestForScanBarcodeForInventory(displayValue: String, inventoryId: String?) {
        if (!StaticUtils.checkInternetConnection(this)) {
            StaticUtils.showIndefiniteToast(rootView!!, "Please Check your Internet Connection and Try", "Retry", object : View.OnClickListener {
                override fun onClick(view: View) {
                    requestForScanBarcodeForInventory(displayValue, inventoryId)
                }
            })
            return
        }
        if (TextUtils.isEmpty(orderId)) {
            return
        }
        try {
            val jsonObject = JSONObject()
            jsonObject.put(WSUtils.BARCODE, displayValue)
            val call: Call<JsonElement> = BaseApplication.wsClientListenerCommerce.updateBarcodeForInventory(orderId!!, inventoryId!!, StaticUtils.getRequestBody(jsonObject))
            WSCallBacksListener.requestForJsonObject(this, WSUtils.REQ_FOR_BARCODE, call, this)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The progress dialog is hidden for every code before dispatching. Most branches cast the body
     * to JsonObject and pass it to a parser. The upload branch parses nothing; it only clears
     * photoType and confirms.
     */
    override fun successResponse(requestCode: Int, response: JsonElement?) {
        hideProgress()
        if (requestCode == WSUtils.REQ_FOR_GET_ORDERS_DETAILS) {
            Log.e("GET_ORDERS_DETAILS : ", response.toString())
            parseGetOrderDetailsResponse(response as JsonObject)
        } else if (requestCode == WSUtils.REQ_FOR_ORDER_BACKEND_STATUS) {
            Log.e("ORDER_BACKEND_STATUS : ", response.toString())
            parseOrderBackendStatusDetails(response as JsonObject)
        } else if (requestCode == WSUtils.REQ_FOR_BARCODE) {
            Log.e("GET_ORDERS_DETAILS : ", response.toString())
            parseBarcodeResponse(response as JsonObject)
        } else if (requestCode == WSUtils.REQ_FOR_ADD_PRODUCT) {
            Log.e("REQ_FOR_ADD_PRODUCT : ", response.toString())
            parseAddProductResponse(response as JsonObject)
        } else if (requestCode == WSUtils.REQ_FOR_DELETE_PRODUCT) {
            Log.e("DELETE_PRODUCT : ", response.toString())
            parseDeleteProductResponse(response as JsonObject)
        } else if (requestCode == WSUtils.REQ_FOR_UPLOAD_ATTACHEMENT) {
            Log.e("UPLOAD_ATTACHEMENT : ", response.toString())
            photoType = ""
            StaticUtils.showSimpleToast(this, "Uploaded TRF Image Successfully")
        } else if (requestCode == WSUtils.REQ_FOR_UPDATE_PAYMENT_STATUS) {
            Log.e("UPDATE_PAYMENT_STATUS: ", response.toString())
            parseUpdatePaymentStatus(response as JsonObject)
        }
    }

    /**
     * The bare orderDetailsModel!! throws when no order is loaded, and the outer catch then skips
     * everything. If the reply does not build a model, the inner catch keeps the old status and
     * due amount, but the label, the buttons and the thank-you toast still update.
     */
    private fun parseUpdatePaymentStatus(jsonObject: JsonObject) {
        try {
            orderDetailsModel!!
            var updatedOrderDetailsModel: OrderDetailsModel?= null
            try {
                updatedOrderDetailsModel = OrderDetailsModel(jsonObject)
                orderDetailsModel!!.paymentStatus = updatedOrderDetailsModel.paymentStatus
                orderDetailsModel?.dueAmount = updatedOrderDetailsModel.dueAmount
                // A null dueAmount gives a null string through ?. and shows "NA". For example,
                // 250.0 shows as "₹ 250.0".
                txtCollectableAmount?.text = if(TextUtils.isEmpty(
                                orderDetailsModel!!.dueAmount?.toString())) "NA" else "\u20B9 ${orderDetailsModel!!.dueAmount.toString()}"
            } catch(ex: Exception) {

            }

            txtPaymentStatus!!.text = orderDetailsModel!!.paymentStatus
            setUpButtonsState()
            StaticUtils.showSimpleToast(this, "Thanks for Confirming payment.")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Patches the model instead of reloading. dueAmount keeps its old value when the reply lacks
     * it, while orderNet is read unconditionally. The cancelled row stays in the list and is
     * marked "CANCELLED" in place.
     */
    private fun parseDeleteProductResponse(jsonObject: JsonObject) {
        try {
            orderDetailsModel?.dueAmount = if(jsonObject.has("dueAmount")) jsonObject.get("dueAmount").asDouble
                                            else orderDetailsModel?.dueAmount

            orderDetailsModel?.orderNet = jsonObject.get("orderNet").asDouble
            txtCollectableAmount?.text = if(TextUtils.isEmpty(
                    orderDetailsModel!!.dueAmount?.toString())) "NA" else "\u20B9 ${orderDetailsModel!!.dueAmount.toString()}"
            txtGrandTotal?.text = "\u20B9 ${orderDetailsModel?.orderNet.toString()}"

            if(deletePos != -1) {
                // The adapter holds the same list object, so changing the state here and notifying
                // is enough to redraw the row.
                orderDetailsModel!!.orderProductsArrayList!![deletePos!!].state = "CANCELLED"
                productsAdapter!!.notifyDataSetChanged()
            }
        } catch(e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The new product is not merged locally; a full reload brings in the updated list, the totals
     * and orderProductIds.
     */
    private fun parseAddProductResponse(jsonObject: JsonObject) {
        StaticUtils.showSimpleToast(this, "Added product successfully to the order.")
        requestForOrderDetailsWS(orderId!!)
    }

    private fun parseBarcodeResponse(jsonObject: JsonObject) {
        // This is checked against the model from before the scan, because the reload below has not
        // returned yet. setDataFromApi reads the flag and reopens the inventory list when it is
        // true and the reloaded order still misses a barcode.
        needToShowScanPopup = !checkForBarcodes()
        StaticUtils.showSimpleToast(this, "Updated Barcode Successfully for the product.")
        requestForOrderDetailsWS(orderId!!)
    }

    /**
     * The label set here is overwritten right away, because setDataFromApi writes the status from
     * the reply's own orderBackendStatus.
     */
    private fun parseOrderBackendStatusDetails(jsonObject: JsonObject) {
        try {
            txtOrderBackendStatus?.text = "DELIVERED_TO_LAB"
            setDataFromApi(jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun parseGetOrderDetailsResponse(jsonObject: JsonObject) {
        try {
            setDataFromApi(jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any exception from the !! dereferences here reaches the caller's catch, which leaves the
     * views after that point showing their earlier values. The model is replaced first because
     * every later step reads it.
     */
    private fun setDataFromApi(jsonObject: JsonObject) {
        orderDetailsModel = OrderDetailsModel(jsonObject)

        txtName!!.text = "${orderDetailsModel?.customerObject?.firstName} ${orderDetailsModel?.customerObject?.lastName}"
        txtPhone!!.text = orderDetailsModel?.customerObject?.phone
        txtLocation!!.text = orderDetailsModel?.invoiceAddress?.address3

        // Age, gender and email lines are hidden completely when empty, rather than shown with a
        // blank value.
        if(TextUtils.isEmpty(orderDetailsModel?.customerObject?.age)) {
            txtAge?.visibility = View.GONE
        } else {
            txtAge?.visibility = View.VISIBLE
            txtAge?.text = "Age: ${orderDetailsModel?.customerObject?.age}"
        }

        if(TextUtils.isEmpty(orderDetailsModel?.customerObject?.gender)) {
            txtGender?.visibility = View.GONE
        } else {
            txtGender?.visibility = View.VISIBLE
            txtGender?.text = "Gender: ${orderDetailsModel!!.customerObject?.gender}"
        }

        if(TextUtils.isEmpty(orderDetailsModel!!.customerObject?.email)) {
            txtEmail?.visibility = View.GONE
        } else {
            txtEmail?.visibility = View.VISIBLE
            txtEmail?.text = "Email: ${orderDetailsModel!!.customerObject?.email}"
        }

        txtCollectableAmount?.text = if(TextUtils.isEmpty(
                orderDetailsModel!!.dueAmount?.toString())) "NA" else "\u20B9 ${orderDetailsModel!!.dueAmount.toString()}"

        txtLocation?.isSelected = true
        txtAddressSP1!!.text = "${orderDetailsModel?.sampleCollectionAddress?.address1}, ${orderDetailsModel?.sampleCollectionAddress?.address2}"
        txtAddressSP3!!.text = "${orderDetailsModel?.sampleCollectionAddress?.city}, ${orderDetailsModel?.sampleCollectionAddress?.zipCode}"
        txtAddressSP4!!.text = "${orderDetailsModel?.sampleCollectionAddress?.state}, ${orderDetailsModel?.sampleCollectionAddress?.country}"

        txtOrderBackendStatus!!.text = orderDetailsModel?.orderBackendStatus
        txtPaymentStatus!!.text = orderDetailsModel?.paymentStatus
        txtHeading?.text = "Order: ${orderDetailsModel?.orderNumber}"

        // The date label is updated only when a from-time exists. The time slot is shown only when
        // both values exist; otherwise both labels keep their earlier text.
        if (!TextUtils.isEmpty(orderDetailsModel?.sampleCollectionFromTime))
            txtSampleCollectionDate?.text = orderDetailsModel?.sampleCollectionFromTime

        if (!TextUtils.isEmpty(orderDetailsModel?.sampleCollectionFromTime) && !TextUtils.isEmpty(orderDetailsModel?.timeSlot))
            txtSampleCollectionTime!!.text = orderDetailsModel!!.timeSlot

        txtBookedSource!!.text = orderDetailsModel!!.orderSource
        txtGrossDiscount?.text = orderDetailsModel?.grossDiscount.toString()
        txtGrossShipping?.text = orderDetailsModel?.grossShipping.toString()
        txtGrossTax?.text = orderDetailsModel?.grossTax.toString()
        txtOrderGross?.text = orderDetailsModel?.orderGross.toString()

        // orderNet!! throws when the total is missing. For example, an orderNet of 449.0 shows the
        // free cholesterol label, while 448.0 hides it.
        if (orderDetailsModel?.orderNet!! > 448)
            txtFreeCholestrolTest?.visibility = View.VISIBLE
        else
            txtFreeCholestrolTest?.visibility = View.GONE

        txtGrandTotal?.text = "\u20B9 ${orderDetailsModel?.orderNet.toString()}"
        txtVisitingCharges?.text = "\u20B9 ${orderDetailsModel?.visitCharges.toString()}"
        // isInsured!! means a reply without the flag aborts the rest of the refresh.
        if(orderDetailsModel!!.isInsured!!) {
            relInsurance?.visibility = View.VISIBLE
            txtInsurance?.text = orderDetailsModel!!.insuredBy
        } else {
            relInsurance?.visibility = View.GONE
            txtInsurance?.text = ""
        }

        // Buttons depend on the fresh payment and backend status. The map and the adapter read the
        // fresh model, so all three run after it is filled.
        setUpButtonsState()
        initializeMapView()
        setProductsAdapter()
        try {
            // Rebuilt from scratch on each load. A null productId stops the loop with a partial
            // list, which is caught here so the remaining fields still get set.
            orderProductIds = ArrayList()
            for (product in orderDetailsModel!!.orderProductsArrayList!!) {
                orderProductIds?.add(product.productId!!)
            }
        } catch(ex: Exception) {
            ex.printStackTrace()
        }

        txtDoctorConsultationRequired?.text = if (orderDetailsModel?.doctorConsultationRequired!!) "Yes" else "No"
        txtReportHardCopyRequired?.text = if (orderDetailsModel?.reportHardCopyRequired!!) "Yes" else "No"

        // The flag is consumed only here, after the fresh model is in place, and the list reopens
        // only while a barcode is still missing. The flag is cleared afterwards so later reloads
        // do not reopen it.
        if (needToShowScanPopup) {
            if (!checkForBarcodes()) txtScanBarcode?.callOnClick()
            needToShowScanPopup = false
        }
    }

    private fun updateOrderEditsBasedOnDate() {
        try {
            val calendar = Calendar.getInstance()
            val dateFormat = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH)
            val oldDate = "${orderDetailsModel?.sampleCollectionFromTime} ${orderDetailsModel?.timeSlot!!.split("-")[1].trim()}"
            calendar.time = dateFormat.parse(oldDate)
            calendar.add(Calendar.HOUR, 6)

            if (calendar.before(Calendar.getInstance())) {
                txtAddProduct?.visibility = View.INVISIBLE
                setProductsAdapter()
            } else {
                setProductsAdapter()
            }
        } catch(e: Exception) {
            e.printStackTrace()
            setProductsAdapter()
        }
    }

    /**
     * There are two base layouts. Unless paymentStatus equals "PAID" (case ignored), only Capture
     * Payment is shown, and txtFillCustomerDetails keeps its current visibility. When paid, Scan,
     * TRF and Deliver to Lab are shown; the backend status then adds Fill Customer Details for
     * CONFIRMED or AGENT_SCHEDULED, or hides Scan, TRF and Deliver for DELIVERED_TO_LAB. Assign to
     * CCQ ends up hidden in every branch.
     */
    private fun setUpButtonsState() {
        if (TextUtils.isEmpty(orderDetailsModel?.paymentStatus) || !"PAID".equals(orderDetailsModel?.paymentStatus, true)) {
            txtCapturePayment?.visibility = View.VISIBLE
            txtAssignToCCQ?.visibility = View.GONE
            txtScanBarcode?.visibility = View.GONE
            txtTRFImage?.visibility = View.GONE
            txtDeliverToLab?.visibility = View.GONE
        } else {
            txtCapturePayment?.visibility = View.GONE
            txtAssignToCCQ?.visibility = View.GONE
            txtScanBarcode?.visibility = View.VISIBLE
            txtTRFImage?.visibility = View.VISIBLE
            txtFillCustomerDetails?.visibility = View.GONE
            txtDeliverToLab?.visibility = View.VISIBLE

            // In the paid branch, orderBackendStatus!! throws when the status is null.
            if ("CONFIRMED".equals(orderDetailsModel?.orderBackendStatus!!, true) || "AGENT_SCHEDULED".equals(orderDetailsModel?.orderBackendStatus!!, true)) {
                txtFillCustomerDetails?.visibility = View.VISIBLE
            } else if ("SAMPLES_COLLECTED".equals(orderDetailsModel?.orderBackendStatus!!, true)) {
                txtAssignToCCQ?.visibility = View.GONE
            } else if ("DELIVERED_TO_LAB".equals(orderDetailsModel?.orderBackendStatus!!, true)) {
                txtAssignToCCQ?.visibility = View.GONE
                txtScanBarcode?.visibility = View.GONE
                txtTRFImage?.visibility = View.GONE
                txtDeliverToLab?.visibility = View.GONE
            }
        }

        // The dependant order button is shown whatever the payment or backend state.
        txtCreateNewDependantOrder?.visibility = View.VISIBLE
    }

    private fun setViewEnabled(txtView: AppTextView?, isEnabled: Boolean) {
        txtView?.isEnabled = isEnabled
        txtView?.isClickable = isEnabled
        if(isEnabled) {
            txtView?.alpha = 1f
            txtView?.setBackgroundResource(R.drawable.btn_selector)
        } else {
            txtView?.alpha = 0.5f
            txtView?.setBackgroundResource(R.drawable.grey_border_small)
        }
    }

    /**
     * A new adapter is built on each call over the model's current list, so after a reload the
     * rows match the new model and not the old list.
     */
    private fun setProductsAdapter() {
        ViewCompat.setNestedScrollingEnabled(recyclerViewProducts!!, false)
        recyclerViewProducts!!.layoutManager = LinearLayoutManager(this)
        productsAdapter = ProductsAdapter(this, orderDetailsModel!!.orderProductsArrayList!!, this)
        recyclerViewProducts!!.adapter = productsAdapter
    }

    /**
     * The server's error text is toasted for every request code; only the details request also
     * writes an extra log line.
     */
    override fun errorResponse(requestCode: Int, error: String) {
        hideProgress()
        Log.e("error", error)
        StaticUtils.showSimpleToast(this, error)
        if (requestCode == WSUtils.REQ_FOR_GET_ORDERS_DETAILS)
            Log.e("ORDERS_DETAILS error: ", error)
    }

    /**
     * Only the spinner is cleared here. The retry prompt comes from each request's own
     * connectivity check.
     */
    override fun noInternetConnection(requestCode: Int) {
        hideProgress()
    }

    /**
     * The back key and imgBack both pass through this confirmation. Only "Yes" reaches the real
     * back handling.
     */
    override fun onBackPressed() {
        PopUtils.simpleDialog(this, "Are you sure you want to go back?", "Yes", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                super@OrderDetailActivity.onBackPressed()
            }
        })
    }

    /**
     * view!! means a null view throws. Each case either acts at once or opens a dialog or child
     * screen whose result comes back through another callback.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.imgBack -> onBackPressed()

            R.id.txtTRFImage -> {
                // photoType is set before the permission check, because the capture may finish
                // only after the permission result, and the upload reads it then.
                photoType = "TRF"
                checkAndRequestPermissionCamera()
            }

            R.id.txtPhone -> openCallIntent()

            R.id.imgNavigate -> {
                // Navigation prefers the sample collection coordinates and falls back to its
                // address text. When that address has no coordinates, the first product's address
                // is used instead, or with no products the collection address's text. The text
                // form is "address1,address2,city,state,country-zip".
                if(orderDetailsModel?.sampleCollectionAddress != null && !TextUtils.isEmpty(orderDetailsModel?.sampleCollectionAddress?.geoLocationLat)
                        && !TextUtils.isEmpty(orderDetailsModel?.sampleCollectionAddress?.geoLocationLong)) {
                    try {
                        StaticUtils.openGoogleMap("${orderDetailsModel?.sampleCollectionAddress?.geoLocationLat!!}",
                                "${orderDetailsModel?.sampleCollectionAddress?.geoLocationLong!!}", this)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        StaticUtils.openGoogleMap("${orderDetailsModel?.sampleCollectionAddress?.address1},${orderDetailsModel?.sampleCollectionAddress?.address2
                        },${orderDetailsModel?.sampleCollectionAddress?.city},${orderDetailsModel?.sampleCollectionAddress?.state},${orderDetailsModel?.sampleCollectionAddress?.country}-${orderDetailsModel?.sampleCollectionAddress?.zipCode}", this)
                    }

                } else if (orderDetailsModel?.sampleCollectionAddress != null) {
                    try {
                        val productAddress = orderDetailsModel!!.orderProductsArrayList!!.getOrNull(0)?.address ?: orderDetailsModel!!.sampleCollectionAddress
                        if (!orderDetailsModel!!.orderProductsArrayList!!.isEmpty() && !TextUtils.isEmpty(productAddress?.geoLocationLat)
                                && !TextUtils.isEmpty(productAddress?.geoLocationLong)) {
                            StaticUtils.openGoogleMap(productAddress?.geoLocationLat!!,
                                    productAddress?.geoLocationLong!!, this)
                        } else {
                            StaticUtils.openGoogleMap("${productAddress?.address1},${productAddress?.address2
                            },${productAddress?.city},${productAddress?.state},${productAddress?.country}-${productAddress?.zipCode}", this)
                        }
                    } catch(e: Exception) {
                        e.printStackTrace()
                        val productAddress = orderDetailsModel!!.orderProductsArrayList!!.getOrNull(0)?.address ?: orderDetailsModel!!.sampleCollectionAddress
                        StaticUtils.openGoogleMap("${productAddress?.address1},${productAddress?.address2
                        },${productAddress?.city},${productAddress?.state},${productAddress?.country}-${productAddress?.zipCode}", this)
                    }

                } else {
                    StaticUtils.showSimpleToast(this, getString(R.string.couldnt_navigate_copy_the_address_to_google_maps_for_navigation))
                }
            }

            R.id.txtAddProduct -> openSearchProductsScreen()

            // The inventory list opens only when the order has inventories. Errors, such as no
            // order loaded yet, are ignored, so the tap simply does nothing. Picking a row goes to
            // onClick(View, Int).
            R.id.txtScanBarcode -> {
                try {
                    if (orderDetailsModel!!.orderInventoriesArrayList!!.size > 0) {
                        PopUtils.showDropDownListInventories(this, orderDetailsModel?.orderInventoriesArrayList!!, this)
                    }
                } catch(ex: Exception) {

                }
            }

            R.id.txtCreateNewDependantOrder -> addNewOrder()

            R.id.txtCapturePayment -> {
                // Offers dueAmount when it is non-zero, otherwise orderNet, otherwise 0.0. For
                // example, a dueAmount of 0.0 with an orderNet of 520.0 offers "520.0". A null
                // dueAmount throws at !!, so the amount becomes "".
                val amount = try {
                    "${if(!TextUtils.isEmpty(orderDetailsModel?.dueAmount!!.toString()) && orderDetailsModel?.dueAmount!! != 0.0) orderDetailsModel?.dueAmount
                                            else if (orderDetailsModel?.orderNet != null && !TextUtils.isEmpty(orderDetailsModel?.orderNet!!
                                                            .toString())) orderDetailsModel?.orderNet else 0.0}"
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
                PopUtils.showDropDownListStrings(this, amount,this)
            }

            R.id.txtDeliverToLab -> {
                // Delivery needs a barcode on every inventory. Otherwise a one-button dialog sends
                // the user into the scan flow.
                if(checkForBarcodes()) {
                    PopUtils.simpleDialog(this, "Are you sure you want to Deliver the sample to Lab?", "Deliver To Lab",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                    requestForDeliverToLab()
                                }
                            })
                } else {
                    PopUtils.singleButtonDialog(this, "You must scan barcodes before delivering the sample to Lab.",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                    txtScanBarcode?.callOnClick()
                                }
                            })
                }

            }

            R.id.txtAssignToCCQ -> {
                StaticUtils.showSimpleToast(this, "Module Under Development")
            }

            // Request code 1 is matched at the end of onActivityResult, which uploads the returned
            // signature file.
            R.id.txtFillCustomerDetails -> {
                val intent = Intent(this@OrderDetailActivity, SignatureActivity::class.java)
                startActivityForResult(intent, 1)
            }

            R.id.txtInsuranceImage -> {
                photoType = "InsImage"
                checkAndRequestPermissionCamera()
            }
            R.id.txtIDCard -> {
                photoType = "InsIDCard"
                checkAndRequestPermissionCamera()
            }
        }
    }

    /**
     * Returns false on the first inventory without a barcode, and true otherwise, including for an
     * empty list. For example, two inventories with the second barcode "" gives false. Any
     * exception, such as a null list, also ends in true.
     */
    private fun checkForBarcodes(): Boolean {
        try {
            if(!orderDetailsModel?.orderInventoriesArrayList!!.isEmpty()) {
                orderDetailsModel?.orderInventoriesArrayList!!.forEach {
                    if (TextUtils.isEmpty(it.barcode)) return false
                }
            }
        } catch(ex: Exception) {
            ex.printStackTrace()
        }

        return true
    }

    /**
     * Request code matched in onRequestPermissionsResult to recognise this camera request.
     */
    private val PERMISSION_FOR_CAMERA = 121
    /**
     * Asks only for the permissions still missing, in one request, and any result other than 0
     * counts as missing. If none are missing, the camera opens straight away.
     */
    private fun checkAndRequestPermissionCamera() {
        val permissionsList = ArrayList<String>()
        if (RuntimePermissionUtils.checkPermission(this, Manifest.permission.CAMERA) != 0) {
            permissionsList.add(Manifest.permission.CAMERA)
        }
        if (RuntimePermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (permissionsList.size > 0) {
            RuntimePermissionUtils.requestForPermission(this@OrderDetailActivity, permissionsList.toTypedArray(), PERMISSION_FOR_CAMERA)
        } else {
            clickOnCamera()
        }
    }

    /**
     * The camera opens only when the results are non-empty and every one is 0. An empty array or
     * any other value shows the denial toast and returns before super is called.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_FOR_CAMERA) {
            if (grantResults.size < 1) {
                StaticUtils.showSimpleToast(this@OrderDetailActivity, "Camera Permission Denied")
                return
            } else {
                for (grantResult in grantResults) {
                    if (grantResult != 0) {
                        StaticUtils.showSimpleToast(this@OrderDetailActivity, "Camera Permission Denied")
                        return
                    }
                }

                clickOnCamera()
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Kind of the next attachment, sent as attachmentType. It is set before each capture or
     * signature upload and reset to "" once an upload succeeds.
     */
    private var photoType = ""
    /**
     * Nothing happens unless some app handles ACTION_IMAGE_CAPTURE. The target file is created
     * first, and the camera app writes into it through a FileProvider content URI. If creating the
     * file fails, no camera is launched and no message is shown.
     */
    private fun clickOnCamera() {
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePhotoIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try
            {
                photoFile = createImageFile()
            } catch (ex: IOException) {}
            if (photoFile != null)
            {
                val photoUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", photoFile)
                takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                startActivityForResult(takePhotoIntent, Constants.TAKE_PICTURE_FROM_CAMERA)
            }
        }
    }

    /**
     * Path of the file to upload. createImageFile sets it, compression then replaces it with the
     * compressed copy, and the signature result sets it to the returned file.
     */
    var mCurrentPhotoPath = ""
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val image = File.createTempFile("${orderDetailsModel?.orderNumber}_TRF_IMAGE_${timeStamp}_", ".jpg", storageDir)
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * The dropdown returns "amount%mode". For example, "520.0%Credit/Debit Card" sends the amount
     * "520.0" with the mode "Card"; any other mode is sent unchanged.
     */
    override fun onClick(text: String) {
        val amount = text.split("%")[0]
        val paymentMode = text.split("%")[1]
        requestForUpdatePaymentStatusWS(if ("Credit/Debit Card" == paymentMode) "Card" else paymentMode, amount)
    }

    /**
     * customerId prefers the order's own customerId, then the customer object's id, then "". A
     * failed !! skips the remaining extras, but the screen still opens.
     */
    private fun addNewOrder() {
        val i = Intent(this, CreateNewOrderActivity::class.java)
        try {
            i.putExtra("orderId", orderId!!)
            i.putExtra("locationId", orderDetailsModel!!.locationId!!)
            if(TextUtils.isEmpty(orderDetailsModel!!.customerId))
                i.putExtra("customerId", if(TextUtils.isEmpty(orderDetailsModel!!.customerObject!!
                                .customerId)) "" else orderDetailsModel!!.customerObject!!.customerId)
            else i.putExtra("customerId", orderDetailsModel!!.customerId!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        startActivity(i)
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    /**
     * Passes the location id, or "" when unknown, and the ids already on the order. The chosen
     * product comes back under Constants.ADD_PRODUCT.
     */
    private fun openSearchProductsScreen() {
        val locationId = if(TextUtils.isEmpty(orderDetailsModel?.locationId)) "" else orderDetailsModel?.locationId!!
        val intent = Intent(this, AddProductsActivity::class.java)
        intent.putExtra(Constants.LOCATION_ID, locationId)
        intent.putExtra("productIdsList", orderProductIds)
        startActivityForResult(intent, Constants.ADD_PRODUCT)
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    /**
     * Edit ids cancel a product row after confirmation. Inventory row ids start the barcode flow
     * for that position.
     */
    override fun onClick(view: View, position: Int) {
        when(view.id) {
            R.id.edit_layout,
            R.id.txtEdit -> {
                PopUtils.deleteProductDialog(this, "Are you sure you want to cancel this product? ",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                try {
                                    // deletePos is recorded only once the user confirms, so the
                                    // delete reply marks the row that was actually sent.
                                    deletePos = position
                                    requestForDeleteProductWS(orderDetailsModel!!.orderProductsArrayList!![position])
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        })
                return
            }
            // Scan opens the scanner for the inventory at this position. The other buttons are
            // handled by ScannerDialogClickListener with the same position.
            R.id.relBody,
            R.id.txtInventoryBarcode,
            R.id.txtInventoryName -> {
                PopUtils.simpleThreeButtonDialog(this, "Are you sure you want to Scan barcode and update the sample status to Sample Collected? ",
                        "Scan", "Enter Manually", "cancel", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                        // inventoryTypeName is passed on as the inventory name that
                        // ScannerActivity returns with its result.
                        openScannerFragment(orderDetailsModel!!.orderInventoriesArrayList!![position].inventoryId, orderDetailsModel!!.orderInventoriesArrayList!![position].inventoryTypeName!!)
                    }
                }, ScannerDialogClickListener(this, position))
                return
            }
        }
    }

    /**
     * Long presses on rows are ignored.
     */
    override fun onLongClick(view: View, position: Int) {
    }

    /**
     * The map is initialised before CameraUpdateFactory is used in setMapData, and the toolbar is
     * turned off. The layout listener only removes itself on the first layout. The marker goes to
     * the collection address coordinates, or else the first product's address; any missing or
     * unparsable coordinate hides the map and shows the error label.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        MapsInitializer.initialize(this)
        map = googleMap
        isMapReady = true

        if (map != null)
            map?.uiSettings?.isMapToolbarEnabled = false

        if (mapView?.viewTreeObserver?.isAlive!!) {
            mapView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                @SuppressLint("NewApi")
                override fun onGlobalLayout() {
                    if(mapView != null)
                        mapView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            })
        }

        try {
            if(orderDetailsModel?.sampleCollectionAddress?.geoLocationLat != null && orderDetailsModel?.sampleCollectionAddress?.geoLocationLong != null) {
                try {
                    setMapData(LatLng(orderDetailsModel?.sampleCollectionAddress?.geoLocationLat?.toDouble()!!,
                            orderDetailsModel?.sampleCollectionAddress?.geoLocationLong?.toDouble()!!))
                } catch(e: Exception) {
                    e.printStackTrace()
                    txtLocationError?.visibility = View.VISIBLE
                    mapView?.visibility = View.GONE
                }

            } else {

                if(!orderDetailsModel!!.orderProductsArrayList!!.isEmpty() && !TextUtils.isEmpty(orderDetailsModel!!.orderProductsArrayList!![0]
                                .address?.geoLocationLat) && !TextUtils.isEmpty(orderDetailsModel!!.orderProductsArrayList!![0]
                                .address?.geoLocationLong)) {
                    try {
                        setMapData(LatLng(orderDetailsModel!!.orderProductsArrayList!![0].address?.geoLocationLat?.toDouble()!!,
                                orderDetailsModel!!.orderProductsArrayList!![0].address?.geoLocationLong?.toDouble()!!))
                    } catch(e: Exception) {
                        e.printStackTrace()
                        txtLocationError?.visibility = View.VISIBLE
                        mapView?.visibility = View.GONE
                    }
                } else {
                    txtLocationError?.visibility = View.VISIBLE
                    mapView?.visibility = View.GONE
                }
            }

        } catch(e: Exception) {
            txtLocationError?.visibility = View.VISIBLE
            mapView?.visibility = View.GONE
        }

    }

    /**
     * Zoom level 13 centres near the point. Each call adds another marker without clearing old
     * ones.
     */
    fun setMapData(newLatLng: LatLng) {
        if (map != null) {
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, 13f))
            map?.addMarker(MarkerOptions().position(newLatLng))
            map?.setMapType(GoogleMap.MAP_TYPE_NORMAL)
            mapView?.onResume()
            txtLocationError?.visibility = View.GONE
            mapView?.visibility = View.VISIBLE
        } else {
            txtLocationError?.visibility = View.VISIBLE
            mapView?.visibility = View.GONE
            Log.e("Map", "Map null")
        }
    }

    /**
     * MapView needs its lifecycle forwarded by hand. onCreate(null) restores no saved state and
     * must run before getMapAsync. setMapData later calls onResume; onDestroy releases it.
     */
    fun initializeMapView() {
        try {
            if (mapView != null) {
                mapView?.onCreate(null)
                mapView?.getMapAsync(this@OrderDetailActivity)
            } else {
                Log.e("Map", "Mapview null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Forwarded before super so the MapView releases its resources while the activity is still
     * being destroyed.
     */
    override fun onDestroy() {
        mapView?.onDestroy()
        super.onDestroy()
    }

    /**
     * The result handler reads "inventoryId" and "inventoryName" back from the result intent, so
     * these extras are what tie a scan to its inventory.
     */
    fun openScannerFragment(inventoryId: String?, inventoryName: String?) {
        val intent = Intent(this, ScannerActivity::class.java)
        intent.putExtra("inventoryId", inventoryId)
        intent.putExtra("inventoryName", inventoryName)
        startActivityForResult(intent, Constants.SCANNER_FRAGMENT)
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    /**
     * Results other than RESULT_OK are ignored for every request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.ADD_PRODUCT) {
                // A product is added only when the result carries a non-null "productModel".
                if (data!!.hasExtra("productModel") && data.getSerializableExtra("productModel") != null) {
                    requestForAddProductWS(data.getSerializableExtra("productModel") as ProductModel)
                }
            } else if (requestCode == Constants.SCANNER_FRAGMENT) {
                if (data!!.hasExtra("barcode")) {
                    // This is a var because the manual-entry button replaces it with the text
                    // stored in the view's tag.
                    var barcode: String = data.getStringExtra("barcode")
                    val inventoryId: String = data.getStringExtra("inventoryId")
                    val inventoryName: String = data.getStringExtra("inventoryName")
                    // throws on an empty inventory name
                    inventoryName[0]

                    // The dialog offers three choices: submit the scanned code, submit a typed
                    // code, or rescan with the same inventory. Both submit choices skip empty
                    // values.
                    val dialog = PopUtils.scannerDialog(this, barcode, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            when(view.id) {
                                R.id.txtSubmit -> {
                                    if (!TextUtils.isEmpty(barcode))
                                        requestForScanBarcodeForInventory(barcode, inventoryId)
                                }

                                R.id.txtSubmitCode -> {
                                    barcode = view.tag as String
                                    if (!TextUtils.isEmpty(barcode))
                                        requestForScanBarcodeForInventory(barcode, inventoryId)
                                }

                                R.id.txtReScan -> {
                                    openScannerFragment(inventoryId, inventoryName)
                                }
                            }
                        }
                    })
                    dialog.show()
                }
            } else  if (requestCode == Constants.CREATE_ORDER_FRAGMENT) {

            } else if (requestCode == Constants.TAKE_PICTURE_FROM_CAMERA) {
                // The original photo is deleted only when the compressed file exists; otherwise
                // the original is uploaded. orderNumber!! throws when no order is loaded, and the
                // catch then skips the upload.
                try {
                    val filePath = StaticUtils.compressImage(this, mCurrentPhotoPath, orderDetailsModel?.orderNumber!!)

                    if(!TextUtils.isEmpty(filePath) && File(filePath).exists()) {
                        File(mCurrentPhotoPath).delete()
                        mCurrentPhotoPath = filePath
                    }

                    requestForSubmitTRFImage()
                } catch(e: Exception) {
                    e.printStackTrace()
                }

            } else if (requestCode == 1) {
                // SignatureActivity must return "filePath", or !! throws. The file is uploaded
                // with attachmentType "SIGNATURE".
                mCurrentPhotoPath = data?.getStringExtra("filePath")!!
                photoType = "SIGNATURE"
                requestForSubmitTRFImage()
            }
        }
    }
}

/*
 * Shows a list of products the user can add to an order and returns the chosen one to the calling
 * screen. On creation it reads the location and the ids already in the order from the intent,
 * loads featured packages, and only after they are parsed loads featured diagnostic tests, so both
 * land in one list. A search submitted from the keyboard replaces the list with server results.
 * Every server reply comes back through successResponse, which uses the request code to pick the
 * parser. Each parser changes productsList in place and then notifies the adapter.
 */
package com.brimenix.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import com.brimenix.BaseApplication
import com.brimenix.R
import com.brimenix.adapters.AddProductsAdapter
import com.brimenix.listeners.IClickListener
import com.brimenix.listeners.IParserListener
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

class AddProductsActivity : BaseActivity(), View.OnClickListener, IClickListener, IParserListener<JsonObject> {

    private var rootView: View? = null

    /**
     * Rows currently shown. Featured results or search results are written here, always followed
     * by notifyDataSetChanged.
     */
    private var productsList: ArrayList<ProductModel>? = null
    /**
     * Collects featured packages first and then diagnostic tests, before they are copied into
     * productsList.
     */
    private var featuredProductsList: ArrayList<ProductModel>? = null
    /**
     * Needed by all three requests; each one applies !! to it, so the intent must carry
     * Constants.LOCATION_ID.
     */
    private var locationId: String? = null

    /**
     * Ids of products the order already holds, used to block adding a duplicate.
     */
    private var productIdsList: ArrayList<String>? = null

    private var edtSearch: AppEditText? = null
    private var imgClear: ImageView? = null
    private var imgBack: ImageView? = null
    private var txtCancel: AppTextView? = null
    private var txtDone: AppTextView? = null
    private var recyclerView: RecyclerView? = null
    private var addProductsAdapter: AddProductsAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_products)
        rootView = window.decorView.rootView
        // rootView is set before initComponents because the no-connection path in the requests
        // calls rootView!!.
        initComponents()
    }

    private fun initComponents() {
        // Both lists must exist before setRecyclerViewAdapter applies !! to productsList and
        // before the parsers add to them.
        productsList = ArrayList()
        featuredProductsList = ArrayList()
        // Runs before the first request so that locationId is already filled in.
        getBundleData()
        setReferences()
        setListeners()
        setRecyclerViewAdapter()
        requestForFeaturedPackageWS()
    }

    private fun getBundleData() {
        if (intent.extras != null) {
            if (intent.extras!!.containsKey(Constants.LOCATION_ID)) {
                locationId = intent.extras!!.getString(Constants.LOCATION_ID)
            }
            if (intent.extras!!.containsKey("productIdsList")) {
                productIdsList = intent.extras!!.getStringArrayList("productIdsList")
            }
        }
    }

    private fun setReferences() {
        edtSearch = findViewById(R.id.edtSearch)
        imgClear = findViewById(R.id.imgClear)
        imgBack = findViewById(R.id.imgBack)
        txtCancel = findViewById(R.id.txtCancel)
        txtDone = findViewById(R.id.txtDone)
        recyclerView = findViewById(R.id.recyclerView)
    }

    private fun setListeners() {
        imgClear?.setOnClickListener(this)
        imgBack?.setOnClickListener(this)
        txtDone?.setOnClickListener(this)
        txtCancel?.setOnClickListener(this)
        edtSearch?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action starts a search. Any other action returns
                // false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    requestForSearchProductWS()
                    return true
                }
                return false
            }
        })

    }

    private fun setRecyclerViewAdapter() {
        recyclerView?.layoutManager = LinearLayoutManager(this)
        // Later updates change productsList in place and call notifyDataSetChanged, instead of
        // building a new adapter.
        addProductsAdapter = AddProductsAdapter(productsList!!, this)
        recyclerView?.adapter = addProductsAdapter
    }

    private fun makeSearch(text: String) {
        productsList!!.clear()
        addProductsAdapter!!.notifyDataSetChanged()
    }

    private fun requestForSearchProductWS() {
        if (!StaticUtils.checkInternetConnection(this)) {
            // With no connection, nothing is sent. The message stays up, and its Retry action
            // calls this method again.
            StaticUtils.showIndefiniteToast(rootView!!, "Please Check your Internet Connection and Try", "Retry", object : View.OnClickListener {
                override fun onClick(v: View?) {
                    requestForSearchProductWS()
                }
            })
            return
        }
        try {
            // The query is the trimmed text of edtSearch. The result arrives later in
            // successResponse under REQ_FOR_SEARCH_PRODUCT.
            WSCallBacksListener.requestForJsonObject(this@AddProductsActivity, WSUtils.REQ_FOR_SEARCH_PRODUCT,
                    BaseApplication.wsClientListenerSearch.searchProducts(locationId!!, edtSearch?.text.toString().trim()),
                    this@AddProductsActivity)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun requestForFeaturedPackageWS() {
        if (!StaticUtils.checkInternetConnection(this)) {
            StaticUtils.showIndefiniteToast(rootView!!, "Please Check your Internet Connection and Try", "Retry", object : View.OnClickListener {
                override fun onClick(v: View?) {
                    requestForFeaturedPackageWS()
                }
            })
            return
        }
        try {
            WSCallBacksListener.requestForJsonObject(this@AddProductsActivity, WSUtils.REQ_FOR_GET_FEATURED_PACKAGES,
                    BaseApplication.wsClientListenerCommerce.getFeaturedProducts(locationId!!), this@AddProductsActivity)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Called only from parseGetFeaturedPackagesResponse, so tests are fetched after packages have
     * been added.
     */
    private fun requestForFeaturedDiagnosticsWS() {
        if (!StaticUtils.checkInternetConnection(this)) {
            StaticUtils.showIndefiniteToast(rootView!!, "Please Check your Internet Connection and Try", "Retry", object : View.OnClickListener {
                override fun onClick(v: View?) {
                    requestForFeaturedDiagnosticsWS()
                }
            })
            return
        }
        try {
            WSCallBacksListener.requestForJsonObject(this@AddProductsActivity, WSUtils.REQ_FOR_GET_FEATURED_DIAGNOSTIC_TESTS,
                    BaseApplication.wsClientListenerCommerce.getFeaturedDiagnosticTests(locationId!!), this@AddProductsActivity)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.imgClear -> {
                // Only empties the field. The rows on screen stay until the next search.
                edtSearch!!.setText("")
            }
            R.id.imgBack, R.id.txtCancel -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            R.id.txtDone -> {
                val intent = Intent()
                // Returns RESULT_OK with a ProductModel built from an empty string under the key
                // "product", not the "productModel" key that picking a row uses.
                intent.putExtra("product", ProductModel(""))
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    override fun onLongClick(view: View, position: Int) {
    }

    override fun onClick(view: View, position: Int) {

        // The duplicate check runs only when ids were passed in and the list is not empty.
        // Otherwise the flow goes straight to the confirmation.
        if(productIdsList != null){
            if(!productIdsList!!.isEmpty()){
                // position is looked up in productsList, the list the adapter was given.
                if(productIdsList!!.contains(productsList!![position].productId)){
                    PopUtils.singleButtonDialog(this, "The product you are trying to add is already available in the order.", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // Closing the dialog cancels the whole screen; it does not return to
                            // the list.
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                        }
                    })
                    return
                }
            }
        }

        PopUtils.simpleDialog(this@AddProductsActivity, "Are you Sure You want to add the product: "+productsList?.get(position)?.productName+" to the order? ", "Add Product", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val intent = Intent()
                // The picked row is returned under "productModel" with RESULT_OK.
                intent.putExtra("productModel", productsList!![position])
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }

    override fun noInternetConnection(requestCode: Int) {
    }

    override fun successResponse(requestCode: Int, response: JsonElement?) {
        // The cast in each branch sets the shape expected for that request: an object for search,
        // arrays for the two featured calls.
        if (requestCode == WSUtils.REQ_FOR_SEARCH_PRODUCT) {
            Log.e("SEARCH_PRODUCT : ", response.toString())
            parseReqForSearchProductResponse(response as JsonObject)
        } else if (requestCode == WSUtils.REQ_FOR_GET_FEATURED_PACKAGES) {
            Log.e("REQ_GET_FEA_PACK : ", response.toString())
            parseGetFeaturedPackagesResponse(response as JsonArray)
        } else if (requestCode == WSUtils.REQ_FOR_GET_FEATURED_DIAGNOSTIC_TESTS) {
            Log.e("REQ_GET_FEA_DIA_TEST: ", response.toString())
            parseGetFeaturedDiagnosticTestsResponse(response as JsonArray)
        }
    }

    private fun parseReqForSearchProductResponse(jsonObject: JsonObject) {
        try {
            // A missing "list" field throws on this non-null assignment, and a field that is not
            // an array fails the cast. Both fall into the outer catch, and the old rows stay as
            // they were.
            val jsonArray: JsonArray = jsonObject.getAsJsonArray("list")
            productsList?.clear()
            try {
                // A row that fails to convert ends the loop. Rows already added are kept, and the
                // adapter is still refreshed.
                for (rowElement in jsonArray) {
                    val rowObject = rowElement.asJsonObject
                    productsList!!.add(ProductModel(rowObject))
                }
            } catch (ex: Exception) {
            }
            addProductsAdapter?.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun parseGetFeaturedPackagesResponse(response: JsonArray) {
        try {
            // This clears the shown rows, not featuredProductsList. The packages gathered here
            // appear only after the diagnostics reply is parsed.
            productsList?.clear()
            if (response.size() > 0) {
                for (rowResponse in response) {
                    featuredProductsList?.add(ProductModel(rowResponse as JsonObject, locationId!!))
                }
            }
            // Chains the second request. If parsing a package throws, this line is skipped and no
            // tests are requested.
            requestForFeaturedDiagnosticsWS()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun parseGetFeaturedDiagnosticTestsResponse(response: JsonArray) {
        try {
            if (response.size() > 0) {
                for (rowResponse in response) {
                    featuredProductsList?.add(ProductModel(rowResponse as JsonObject, locationId!!))
                }
            }
            // Packages come first, then tests. For example, 3 packages and 2 tests show 5 rows,
            // with the packages in positions 0 to 2.
            productsList?.addAll(featuredProductsList!!)
            addProductsAdapter?.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun errorResponse(requestCode: Int, error: String) {
    }
}

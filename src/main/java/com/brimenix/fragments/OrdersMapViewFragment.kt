/*
 * Shows one order as a card page with the customer name, the collection address split over four
 * lines, and the collection date and time slot. Tapping the card opens the order's detail screen,
 * the call icon dials the customer and the navigate icon opens a map. The order and page position
 * arrive either through the newInstance argument bundle, which onCreate reads back, or through the
 * two-argument constructor, which sets the fields directly. onCreateView then reads orderModel to
 * fill the views, so the order must be set before the view is built. onClick branches on the
 * tapped view's id and relies on homeActivity, captured in onCreate, for every intent and toast.
 */
package com.brimenix.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.CardView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.brimenix.R
import com.brimenix.activities.BaseActivity
import com.brimenix.activities.OrderDetailActivity
import com.brimenix.models.OrderModel
import com.brimenix.utils.StaticUtils
import com.brimenix.utils.views.AppTextView

class OrdersMapViewFragment : BaseFragment, View.OnClickListener {

    internal var pagePosition: Int = 0

    //data
    var orderModel: OrderModel? = null

    //views
    private var homeActivity: BaseActivity? = null

    private var txtName: AppTextView? = null
    private var txtAddress1: AppTextView? = null
    private var txtAddress2: AppTextView? = null
    private var txtAddress3: AppTextView? = null
    private var txtAddress4: AppTextView? = null
    private var txtSampleCollectionDate: AppTextView? = null
    private var txtSampleCollectionTime: AppTextView? = null

    private var imgCall: ImageView? = null
    private var imgNavigate: ImageView? = null

    private var cardViewOrder: CardView? = null
    private var linBody: LinearLayout? = null

    // Required empty public constructor
    constructor()

    /**
     * Sets the fields without a bundle, so arguments stay null and onCreate leaves these values as
     * given.
     */
    @SuppressLint("ValidFragment")
    constructor(position: Int, orderModel: OrderModel) {
        this.pagePosition = position
        this.orderModel = orderModel
    }

    companion object {
        /**
         * The keys written here must match the ones onCreate reads, and OrderModel must be
         * Serializable for putSerializable to store it.
         */
        fun newInstance(position: Int, orderModel: OrderModel): OrdersMapViewFragment {
            val bundle = Bundle()
            bundle.putInt("page_position", position)
            bundle.putSerializable("orderModel", orderModel)

            val fragment = OrdersMapViewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null activity is accepted, but a host that is not a BaseActivity makes this cast throw
        // ClassCastException.
        homeActivity = activity as BaseActivity?
        val args = arguments
        // When arguments exist they overwrite anything the constructor set. A missing key yields 0
        // for the position and null for the order.
        args?.let {
            pagePosition = args.getInt("page_position")
            orderModel = args.getSerializable("orderModel") as OrderModel?
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.item_orders_map_view, container, false) as ViewGroup
        try {
            txtName = view.findViewById(R.id.txtName)

            txtAddress1 = view.findViewById(R.id.txtAddress1)
            txtAddress2 = view.findViewById(R.id.txtAddress2)
            txtAddress3 = view.findViewById(R.id.txtAddress3)
            txtAddress4 = view.findViewById(R.id.txtAddress4)

            txtSampleCollectionTime = view.findViewById(R.id.txtSampleCollectionTime)
            txtSampleCollectionDate = view.findViewById(R.id.txtSampleCollectionDate)

            imgCall = view.findViewById(R.id.imgCall)
            imgNavigate = view.findViewById(R.id.imgNavigate)

            cardViewOrder = view.findViewById(R.id.cardViewOrder)
            linBody = view.findViewById(R.id.linBody)

            linBody?.setOnClickListener(this)
            imgCall?.setOnClickListener(this)
            imgNavigate?.setOnClickListener(this)

            //initializing data
            txtName?.text = "${orderModel?.customerObject?.firstName} ${orderModel?.customerObject?.lastName}"

            txtAddress1?.text =
                    orderModel?.sampleCollectionAddress?.address1

            txtAddress2?.text =
                    orderModel?.sampleCollectionAddress?.address2

            // String templates print a missing value as the text "null". For example, a null city
            // with zipCode "Z" shows "null, Z", and the name line above behaves the same way.
            txtAddress3?.text =
                    "${orderModel?.sampleCollectionAddress?.city}, ${orderModel?.sampleCollectionAddress?.zipCode}"

            txtAddress4?.text =
                    "${orderModel?.sampleCollectionAddress?.state}, ${orderModel?.sampleCollectionAddress?.country}"

            // When the field is null or empty the view keeps whatever text the layout gave it.
            if (!TextUtils.isEmpty(orderModel?.sampleCollectionFromTime))
                txtSampleCollectionDate?.text = orderModel?.sampleCollectionFromTime

            if (!TextUtils.isEmpty(orderModel?.timeSlot))
                txtSampleCollectionTime?.text = orderModel?.timeSlot

        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure while finding or binding views is rethrown unchecked, so view creation
            // fails instead of returning a half-filled card.
            throw RuntimeException("PlacesMapFragment:" + e.stackTrace)
        }
        return view
    }

    override fun onClick(view: View) {
        when (view.id) {

            R.id.imgCall -> {
                // With no phone number stored, a toast says so instead.
                val phoneNumber = orderModel?.customerObject?.phone
                // The !! on homeActivity throws if the activity was null when onCreate ran.
                if (!TextUtils.isEmpty(phoneNumber)) StaticUtils.openCallIntent(phoneNumber!!, homeActivity!!)
                else StaticUtils.showSimpleToast(homeActivity!!, "Number Blank")
            }

            R.id.imgNavigate -> {
                // Coordinates are used when both latitude and longitude are non-empty; otherwise a
                // joined address string is sent to the map.
                if (orderModel?.sampleCollectionAddress != null)
                    try {
                        // If either coordinate is null, the !! throws NullPointerException, which
                        // the catch below turns into the address-string route.
                        if (!TextUtils.isEmpty(orderModel?.sampleCollectionAddress?.geoLocationLat!!) &&
                                !TextUtils.isEmpty(orderModel?.sampleCollectionAddress?.geoLocationLong!!)) {
                            StaticUtils.openGoogleMap(
                                    orderModel?.sampleCollectionAddress?.geoLocationLat!!,
                                    orderModel?.sampleCollectionAddress?.geoLocationLong!!,
                                    homeActivity!!)

                        } else {
                            // Fields are joined with commas, and a dash goes before the zip code.
                            // For example, A1, A2, C, S, N and Z give "A1,A2,C,S,N-Z".
                            val strAddress = "${orderModel?.sampleCollectionAddress?.address1}," +
                                    "${orderModel?.sampleCollectionAddress?.address2}," +
                                    "${orderModel?.sampleCollectionAddress?.city}," +
                                    "${orderModel?.sampleCollectionAddress?.state}," +
                                    "${orderModel?.sampleCollectionAddress?.country}-" +
                                    "${orderModel?.sampleCollectionAddress?.zipCode}"

                            StaticUtils.openGoogleMap(strAddress, homeActivity!!)
                        }
                    } catch (e: Exception) {
                        // This builds the same string as the else branch, for the case where a
                        // null coordinate made the check above throw.
                        val strAddress = "${orderModel?.sampleCollectionAddress?.address1}," +
                                "${orderModel?.sampleCollectionAddress?.address2}," +
                                "${orderModel?.sampleCollectionAddress?.city}," +
                                "${orderModel?.sampleCollectionAddress?.state}," +
                                "${orderModel?.sampleCollectionAddress?.country}-" +
                                "${orderModel?.sampleCollectionAddress?.zipCode}"

                        StaticUtils.openGoogleMap(strAddress, homeActivity!!)
                    }
                else
                    StaticUtils.showSimpleToast(homeActivity!!, getString(R.string.couldnt_navigate_copy_the_address_to_google_maps_for_navigation))
            }

            R.id.linBody -> {
                // Throws if orderModel is null, for example when neither the bundle nor the
                // constructor supplied it.
                navigateToItemDetails(orderModel!!)
            }


        }
    }

    /**
     * Only the order id goes into the intent, under the key orderId; the order object itself is
     * not passed.
     */
    private fun navigateToItemDetails(orderModel: OrderModel) {

        val intent = Intent(homeActivity!!, OrderDetailActivity::class.java)
        intent.putExtra("orderId", orderModel.orderId!!)
        startActivity(intent)
        // This is called right after startActivity so the slide animation applies to the launch
        // that was just made.
        homeActivity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }
}

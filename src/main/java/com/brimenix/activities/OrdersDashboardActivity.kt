/*
 * Shows three paged views (an order list, a map and a calendar fragment) built from an order
 * status read from the launching intent. onCreate inflates the layout, then reads the status,
 * looks up the views, sets listeners and fills the pager, in that order. The heading text is
 * picked from the same status. The pager stays hidden behind a progress bar for 300 ms after
 * setup. Back returns to the first page before leaving the screen.
 */
package com.brimenix.activities

import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.brimenix.R
import com.brimenix.adapters.ViewPagerAdapter
import com.brimenix.fragments.CalanderFragment
import com.brimenix.fragments.MapLocationsFragmentVpComplex
import com.brimenix.fragments.SampleCollectionOrdersFragment
import com.brimenix.utils.views.AppTextView
import com.brimenix.utils.views.CustomViewPager

class OrdersDashboardActivity : BaseActivity(), View.OnClickListener {

    private var tabLayout: TabLayout? = null
    private var viewPager: CustomViewPager? = null
    private var imgFilter: ImageView? = null
    private var imgBack: ImageView? = null
    private var txtHeading: AppTextView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Read once from the intent and handed to every page fragment; "0" selects the Sample
     * Collections heading.
     */
    private var orderStatus: String? = null

    private lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_orders_dashboard)

        rootView = window.decorView.rootView

        initComponents()
    }

    private fun initComponents() {
        // Must run before setReferences, because both the heading and the fragments are built from
        // orderStatus.
        getBundleData()

        setReferences()
    }

    //get data from bundle
    private fun getBundleData() {
        try {
            val data = intent.extras

            // A missing extras bundle throws here and is caught below, leaving orderStatus null.
            if (data!!.containsKey("orderStatus")) {
                orderStatus = data.getString("orderStatus")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //get component references
    private fun setReferences() {
        tabLayout = findViewById<View>(R.id.tabs) as TabLayout
        viewPager = findViewById<View>(R.id.viewPager) as CustomViewPager

        imgFilter = findViewById(R.id.imgFilter)
        imgBack = findViewById(R.id.imgBack)
        txtHeading = findViewById(R.id.txtHeading)

        progressBar = findViewById(R.id.progressBar)
        // Hidden pager and visible progress bar are swapped by the delayed task posted in
        // setViewPager.
        progressBar!!.visibility = View.VISIBLE
        viewPager!!.visibility = View.GONE

        setListeners()

        setViewPager()

        if (!TextUtils.isEmpty(orderStatus)) {
            // Any other non-empty status, such as "1", gives "Waiting for Drop-Offs"; an empty or
            // null status keeps the layout's own heading.
            txtHeading!!.text = if (orderStatus.equals("0", ignoreCase = true)) "Sample Collections" else "Waiting for Drop-Offs"
        }
    }

    //set listener
    private fun setListeners() {
        imgFilter?.setOnClickListener(this)
        imgBack?.setOnClickListener(this)
    }

    private fun setViewPager() {
        val adapter = ViewPagerAdapter(this)

        adapter.addFragment(SampleCollectionOrdersFragment.newInstance(orderStatus!!), "")
        adapter.addFragment(MapLocationsFragmentVpComplex.newInstance(orderStatus!!), "")
        adapter.addFragment(CalanderFragment.newInstance(orderStatus!!), "")

        viewPager!!.adapter = adapter
        tabLayout!!.setupWithViewPager(viewPager)
        // Tabs exist only after setupWithViewPager, and their indices follow the addFragment
        // order: 0 list, 1 map, 2 calendar.
        tabLayout!!.getTabAt(0)?.setIcon(R.drawable.list_selector)
        tabLayout!!.getTabAt(1)?.setIcon(R.drawable.map_selector)
        tabLayout!!.getTabAt(2)?.setIcon(R.drawable.calander_selector)

        viewPager!!.setPagingEnabled(false)

        // show the pager once the fragments have had time to load
        Handler().postDelayed({
            progressBar!!.visibility = View.GONE
            viewPager!!.visibility = View.VISIBLE
        }, 300)

    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.imgBack -> onBackPressed()
        }
    }

    override fun onBackPressed() {
        // On page 0, back closes the activity; on page 1 or 2, it first scrolls to page 0, so
        // leaving from there takes two presses.
        if (viewPager != null && viewPager!!.currentItem == 0) {
            super.onBackPressed()
        } else {
            viewPager?.setCurrentItem(0, true)
        }
    }
}

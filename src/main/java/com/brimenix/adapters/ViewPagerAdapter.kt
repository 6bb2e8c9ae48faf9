/*
 * Feeds a ViewPager fragments and titles from two parallel lists that addFragment keeps aligned,
 * so index n matches in both. getItemPosition and setPrimaryItem only defer to
 * FragmentStatePagerAdapter.
 */
package com.brimenix.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.ViewGroup

class ViewPagerAdapter(activity: FragmentActivity) : FragmentStatePagerAdapter(activity.getSupportFragmentManager()) {
    private val mFragmentList = ArrayList<Fragment>()
    private val mFragmentTitleList = ArrayList<String>()
    var mContext: Context

    override fun getItemPosition(`object`: Any): Int {
        return super.getItemPosition(`object`)
    }

    override fun getItem(position: Int): Fragment {

        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    /**
     * Add pages before attaching the adapter, or call notifyDataSetChanged afterwards, since the
     * pager checks getCount against its last known count.
     */
    fun addFragment(fragment: Fragment, title: String) {
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any){
        super.setPrimaryItem(container, position, `object`)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentTitleList[position]
    }

    init {
        mContext = activity
    }
}

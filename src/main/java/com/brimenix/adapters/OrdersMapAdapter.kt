/*
 * Supplies one swipeable page per order, each an OrdersMapViewFragment built from the order's
 * index and model. getCount and getItem both read the list given to the constructor. Fragments may
 * be dropped and rebuilt by the pager, so getItem creates a new one on each call.
 */
package com.brimenix.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.LayoutInflater

import com.brimenix.fragments.OrdersMapViewFragment
import com.brimenix.models.OrderModel

class OrdersMapAdapter constructor(
    fm: FragmentManager,
    orderModelList: MutableList<OrderModel>,
    mContext: Context
) : FragmentStatePagerAdapter(fm) {
    private val layoutInflater: LayoutInflater
    private val orderModelList: MutableList<OrderModel>

    override fun getCount(): Int {
        return orderModelList.size
    }

    // Pages are slightly narrower than the pager so the next one peeks in.
    override fun getPageWidth(position: Int): Float {
        return 0.9f
    }

    override fun getItem(position: Int): Fragment {
        return OrdersMapViewFragment.newInstance(position, orderModelList.get(position))
    }

    init {
        layoutInflater = LayoutInflater.from(mContext)
        // Keeps the caller's list by reference. A page index maps straight to a list index.
        this.orderModelList = orderModelList
    }
}

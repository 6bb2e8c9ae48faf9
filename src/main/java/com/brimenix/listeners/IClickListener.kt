/*
 * Reports taps and long presses on a view, with its item position.
 */
package com.brimenix.listeners

import android.view.View

//Generic click listener
interface IClickListener {
    fun onClick(view: View, position: Int)
    fun onLongClick(view: View, position: Int)
}

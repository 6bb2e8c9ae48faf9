/*
 * ViewPager whose touch handling can be switched off: while paging is disabled, both touch
 * callbacks return false without reaching the base class, so swipes neither scroll pages nor get
 * intercepted from children.
 */
package com.brimenix.utils.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * View Pager whose swiping between pages can be disabled.
 */
class CustomViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    private var enabled: Boolean = false

    init {
        this.enabled = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (this.enabled) {
            super.onTouchEvent(event)
        } else false

    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (this.enabled) {
            super.onInterceptTouchEvent(event)
        } else false

    }

    /**
     * Only touch paging is gated; calls to setCurrentItem still change pages.
     */
    fun setPagingEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}

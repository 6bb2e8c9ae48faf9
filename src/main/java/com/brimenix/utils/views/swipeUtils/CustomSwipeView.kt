package com.brimenix.utils.views.swipeUtils

import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v4.widget.ViewDragHelper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * A row with two children: the first (secondary, e.g. the edit layout) sits at the row's end
 * behind the second (main). Dragging the main view to the left reveals the secondary one.
 */
class CustomSwipeView : FrameLayout {

    /**
     * Told when the row settles open or closed (used by ViewBinderHelper).
     */
    interface SwipeListener {
        fun onStateChanged(view: CustomSwipeView, isOpen: Boolean)
    }

    internal var swipeListener: SwipeListener? = null

    private var secondaryView: View? = null
    private var mainView: View? = null

    /** True when the main view rests slid open. */
    var isOpened: Boolean = false
        private set

    // The main view's horizontal offset from its closed place (0 closed, -secondary width open).
    private var mainOffset = 0

    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, 1f, DragCallback())

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        if (childCount >= 2) {
            secondaryView = getChildAt(0)
            mainView = getChildAt(1)
        }
    }

    private fun dragRange(): Int = secondaryView?.width ?: 0

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val secondary = secondaryView ?: return
        val main = mainView ?: return
        // The secondary view is kept at the row's end, whatever its gravity.
        val params = secondary.layoutParams as LayoutParams
        val secLeft = width - paddingRight - params.rightMargin - secondary.measuredWidth
        secondary.layout(secLeft, secondary.top, secLeft + secondary.measuredWidth, secondary.bottom)
        // A layout pass puts the main view back in its closed place; keep it where it was.
        if (dragHelper.viewDragState == ViewDragHelper.STATE_IDLE) {
            mainOffset = if (isOpened) -dragRange() else 0
        }
        main.offsetLeftAndRight(mainOffset)
    }

    fun open(animate: Boolean) {
        moveTo(true, animate)
    }

    fun close(animate: Boolean) {
        moveTo(false, animate)
    }

    private fun moveTo(open: Boolean, animate: Boolean) {
        val main = mainView
        if (main == null || width == 0) {
            // Not laid out yet: onLayout puts the main view in place.
            setOpened(open)
            return
        }
        val offset = if (open) -dragRange() else 0
        val closedLeft = main.left - mainOffset
        // A detached row is never drawn, so it could not run the slide: it moves at once.
        if (animate && ViewCompat.isAttachedToWindow(this) &&
            dragHelper.smoothSlideViewTo(main, closedLeft + offset, main.top)) {
            // onViewDragStateChanged reports the new state when the slide ends.
            ViewCompat.postOnAnimation(this, settleRunnable)
        } else {
            dragHelper.abort()
            main.offsetLeftAndRight(offset - main.left + closedLeft)
            mainOffset = offset
            setOpened(open)
        }
    }

    private fun setOpened(opened: Boolean) {
        if (isOpened != opened) {
            isOpened = opened
            swipeListener?.onStateChanged(this, opened)
        }
    }

    // Moves the main view one animation frame further until the slide ends.
    private val settleRunnable: Runnable = object : Runnable {
        override fun run() {
            if (dragHelper.continueSettling(false)) {
                ViewCompat.postOnAnimation(this@CustomSwipeView, this)
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val intercept = dragHelper.shouldInterceptTouchEvent(ev)
        if (dragHelper.viewDragState == ViewDragHelper.STATE_DRAGGING) {
            // A sideways drag belongs to this row, not to the list scrolling.
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return intercept
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        return true
    }

    private inner class DragCallback : ViewDragHelper.Callback() {

        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            return child == mainView && dragRange() > 0
        }

        override fun getViewHorizontalDragRange(child: View): Int = dragRange()

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            val closedLeft = child.left - mainOffset
            return Math.max(closedLeft - dragRange(), Math.min(left, closedLeft))
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int = child.top

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            mainOffset += dx
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            val closedLeft = releasedChild.left - mainOffset
            // A fling picks the side; otherwise the row goes where more than half of it is.
            val open = if (Math.abs(xvel) > dragHelper.minVelocity) xvel < 0 else -mainOffset > dragRange() / 2
            if (dragHelper.settleCapturedViewAt(if (open) closedLeft - dragRange() else closedLeft, releasedChild.top)) {
                ViewCompat.postOnAnimation(this@CustomSwipeView, settleRunnable)
            }
        }

        override fun onViewDragStateChanged(state: Int) {
            if (state == ViewDragHelper.STATE_IDLE) {
                setOpened(mainOffset != 0)
            }
        }
    }
}

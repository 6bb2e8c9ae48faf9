package com.brimenix.utils.views.stickyutils

import android.graphics.Canvas
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.brimenix.R

/**
 * Section headers for a list: headerHeight of space above each row that starts a section, with
 * the section's header (R.layout.item_section_header) drawn in it. When sticky, the header of
 * the section at the top stays pinned there until the next section's header pushes it up.
 */
class RecyclerSectionItemDecoration(
    private val headerHeight: Int,
    private val sticky: Boolean,
    private val sectionCallback: SectionCallback
) : RecyclerView.ItemDecoration() {

    interface SectionCallback {
        fun isSection(position: Int): Boolean
        fun getSectionHeader(position: Int): String
    }

    private var headerView: View? = null
    private var txtHeader: TextView? = null

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
            outRect.top = headerHeight
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        if (headerView == null) {
            headerView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_section_header, parent, false)
            txtHeader = headerView!!.findViewById(R.id.txtSectionHeader)
        }

        // Children in layout order, top first.
        val children = (0 until parent.childCount)
            .map { parent.getChildAt(it) }
            .filter { parent.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
            .sortedBy { it.top }
        if (children.isEmpty()) return

        // Each row that starts a section gets its header in the space above it.
        for (child in children) {
            val position = parent.getChildAdapterPosition(child)
            if (sectionCallback.isSection(position)) {
                drawHeader(c, parent, sectionCallback.getSectionHeader(position), child.top - headerHeight)
            }
        }

        if (sticky) {
            // The topmost row's section header is pinned at the top, unless that row's own header
            // is fully in view; the next section's header pushes it up as it arrives.
            val first = children[0]
            val firstPosition = parent.getChildAdapterPosition(first)
            if (sectionCallback.isSection(firstPosition) && first.top - headerHeight >= 0) return
            var top = 0
            for (child in children.drop(1)) {
                if (sectionCallback.isSection(parent.getChildAdapterPosition(child))) {
                    top = Math.min(0, child.top - 2 * headerHeight)
                    break
                }
            }
            drawHeader(c, parent, sectionCallback.getSectionHeader(firstPosition), top)
        }
    }

    private fun drawHeader(c: Canvas, parent: RecyclerView, text: String, top: Int) {
        val view = headerView ?: return
        txtHeader?.text = text
        view.measure(
            View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        c.save()
        c.translate(0f, top.toFloat())
        view.draw(c)
        c.restore()
    }
}

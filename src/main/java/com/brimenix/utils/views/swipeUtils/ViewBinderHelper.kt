package com.brimenix.utils.views.swipeUtils

/**
 * Keeps the open/closed state of CustomSwipeView rows by id, so a recycled row shows the state
 * of the item it is bound to. With openOnlyOne, opening a row closes the others.
 */
class ViewBinderHelper {

    private val mapStates = HashMap<String, Boolean>()
    private val mapLayouts = HashMap<String, CustomSwipeView>()
    private var openOnlyOne = false

    fun setOpenOnlyOne(openOnlyOne: Boolean) {
        this.openOnlyOne = openOnlyOne
    }

    /**
     * Ties the row to the id and gives it that id's stored state. A null row is ignored.
     */
    fun bind(swipeLayout: CustomSwipeView?, id: String) {
        if (swipeLayout == null) {
            return
        }
        // A recycled row no longer stands for the id it was bound to before.
        mapLayouts.entries.removeAll { it.value === swipeLayout }
        mapLayouts[id] = swipeLayout

        swipeLayout.swipeListener = object : CustomSwipeView.SwipeListener {
            override fun onStateChanged(view: CustomSwipeView, isOpen: Boolean) {
                mapStates[id] = isOpen
                if (isOpen && openOnlyOne) {
                    closeOthers(id)
                }
            }
        }

        if (mapStates[id] == true) {
            swipeLayout.open(false)
        } else {
            swipeLayout.close(false)
        }
    }

    /**
     * Closes every bound row.
     */
    fun closeAll() {
        for ((id, layout) in mapLayouts) {
            mapStates[id] = false
            layout.close(true)
        }
    }

    private fun closeOthers(id: String) {
        for ((otherId, layout) in mapLayouts) {
            if (otherId != id) {
                mapStates[otherId] = false
                layout.close(true)
            }
        }
    }
}

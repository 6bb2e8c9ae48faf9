package com.brimenix.listeners

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Asks for the next page when the list's last row comes into view, unless a page is loading or
 * the last page is already shown.
 */
abstract class PaginationScrollListener(private val layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {

    abstract val totalPageCount: Int

    abstract val isLastPage: Boolean

    abstract val isLoading: Boolean

    abstract fun loadMoreItems()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val totalItemCount = layoutManager.itemCount
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        if (!isLoading && !isLastPage && totalItemCount > 0 &&
            lastVisibleItemPosition != RecyclerView.NO_POSITION &&
            lastVisibleItemPosition >= totalItemCount - 1
        ) {
            loadMoreItems()
        }
    }
}

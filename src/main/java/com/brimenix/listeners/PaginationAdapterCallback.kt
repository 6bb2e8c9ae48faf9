/*
 * Single callback asking the implementer to retry loading a page.
 */
package com.brimenix.listeners

interface PaginationAdapterCallback {
    fun retryPageLoad()
}

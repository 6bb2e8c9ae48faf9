/*
 * Receives parsed JSON, an error text or a no-connection notice, each keyed by request code.
 */
package com.brimenix.listeners

import com.google.gson.JsonElement

interface IParserListener<T> {
    fun successResponse(requestCode: Int, response: JsonElement?)
    fun errorResponse(requestCode: Int, error: String)
    fun noInternetConnection(requestCode: Int)
}

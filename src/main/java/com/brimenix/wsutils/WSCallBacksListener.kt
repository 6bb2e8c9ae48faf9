package com.brimenix.wsutils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.brimenix.listeners.IParserListener
import com.brimenix.utils.StaticUtils
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Runs a web-service call and reports its outcome to the listener under the request code, on
 * the main thread. Retrofit hands its callbacks to the main thread only where it detects the
 * Android runtime; elsewhere (a JVM host) they arrive on OkHttp's threads, so they are posted to
 * the main looper here.
 */
object WSCallBacksListener {

    /**
     * No connection: noInternetConnection, and the call is not made. A 2xx answer:
     * successResponse with the body. Any other code: errorResponse with the "message" of the
     * server's JSON error body, or the HTTP status text. A failed call: errorResponse with the
     * failure's message.
     */
    fun <T> requestForJsonObject(
        context: Context,
        requestCode: Int,
        call: Call<JsonElement>,
        listener: IParserListener<T>
    ) {
        if (!StaticUtils.checkInternetConnection(context)) {
            listener.noInternetConnection(requestCode)
            return
        }
        call.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    onMainThread { listener.successResponse(requestCode, body) }
                } else {
                    val message = errorMessage(response)
                    onMainThread { listener.errorResponse(requestCode, message) }
                }
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                val message = t.message ?: t.toString()
                onMainThread { listener.errorResponse(requestCode, message) }
            }
        })
    }

    private fun onMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            Handler(Looper.getMainLooper()).post(action)
        }
    }

    private fun errorMessage(response: Response<JsonElement>): String {
        try {
            val text = response.errorBody()?.string()
            if (!text.isNullOrEmpty()) {
                val json = JsonParser().parse(text)
                if (json.isJsonObject) {
                    val message = json.asJsonObject.get("message")
                    if (message != null && message.isJsonPrimitive && message.asString.isNotEmpty())
                        return message.asString
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val status = response.message()
        return if (status.isNullOrEmpty()) "Error " + response.code() else status
    }
}

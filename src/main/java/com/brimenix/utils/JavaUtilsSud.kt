package com.brimenix.utils

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Network helpers that run off the main thread.
 */
class JavaUtilsSud {

    companion object {

        /**
         * The body of a GET on strUrl as text. Throws IOException when the connection fails or
         * the server answers with an error code.
         */
        @Throws(IOException::class)
        fun downloadUrl(strUrl: String): String {
            val connection = URL(strUrl).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.connect()
                if (connection.responseCode !in 200..299) {
                    throw IOException("HTTP " + connection.responseCode + " for " + strUrl)
                }
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }
    }
}

/*
 * Builds the app's network layer when the process starts: onCreate calls initRetrofit, which
 * creates one shared OkHttpClient and five Retrofit-backed WSInterface services, then starts
 * Crashlytics. An interceptor reads the stored CID and user token from AppLocalStorage on every
 * request and adds them as headers. The client and services live in companion fields, so the
 * companion getters work only after onCreate has run initRetrofit.
 */
package com.brimenix

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.text.TextUtils

import com.crashlytics.android.Crashlytics
import com.brimenix.utils.AppLocalStorage
import com.brimenix.utils.Constants
import com.brimenix.wsutils.WSInterface
import com.brimenix.wsutils.WSUtils

import io.fabric.sdk.android.Fabric

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class BaseApplication : Application() {

    private var mInstance: BaseApplication? = null

    override fun onCreate() {
        super.onCreate()

        // Runs before Fabric.with, so the services exist even if Crashlytics setup fails.
        RetrofitInitialization.initRetrofit(applicationContext)
        Fabric.with(this, Crashlytics())
    }

    /**
     * Synchronized so callers racing on the same object see one cached value, created on the first
     * call.
     */
    @Synchronized
    fun getInstance(): BaseApplication {
        if (mInstance == null) {
            mInstance = BaseApplication()
        }
        return mInstance!!
    }

    object RetrofitInitialization {

        fun initRetrofit(context: Context) {
            // Storage is read again on every request, so a new token or CID applies without
            // rebuilding the client.
            val headerInterceptor = Interceptor { chain ->
                val original = chain.request()

                // Request customization: add request headers
                val requestBuilder = original.newBuilder()
                // header() replaces any Content-Type already on the request, while the addHeader
                // calls below append.
                requestBuilder.header(Constants.CONTENT_TYPE, Constants.CONTENT_TYPE_JSON)
                // TextUtils.isEmpty is true for null as well as "", so a missing CID sends no
                // header.
                if (!TextUtils.isEmpty(
                        AppLocalStorage.getInstance(context).getString(AppLocalStorage.PREF_CID)
                    )
                )
                    requestBuilder.addHeader(
                        WSUtils.CID,
                        AppLocalStorage.getInstance(context).getString(AppLocalStorage.PREF_CID)
                    )
                if (!TextUtils.isEmpty(
                        AppLocalStorage.getInstance(context)
                            .getString(AppLocalStorage.PREF_USER_TOKEN)
                    )
                ) {
                    // With a stored token "abc", the value is Constants.BEARER followed by "abc".
                    requestBuilder.addHeader(
                        Constants.AUTHORIZATION,
                        Constants.BEARER + AppLocalStorage.getInstance(context)
                            .getString(AppLocalStorage.PREF_USER_TOKEN)
                    )
                }
                val request = requestBuilder.build()

                // Because this interceptor is added before logging, logged requests already
                // include these headers.
                chain.proceed(request)
            }

            // logging
            val logging = HttpLoggingInterceptor()
            // Tests the FLAG_DEBUGGABLE bit, so debug builds log full headers and bodies while
            // release builds log nothing.
            val debuggable =
                (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            logging.level = if (debuggable) {
                HttpLoggingInterceptor.Level.BODY
            } else {
                HttpLoggingInterceptor.Level.NONE
            }

            // One timeout value, in seconds, covers connect, read and write.
            okHttpClient = OkHttpClient().newBuilder()
                .addInterceptor(headerInterceptor)
                .addInterceptor(logging)
                .readTimeout(WSUtils.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(WSUtils.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WSUtils.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .build()

            // All five services share this client, so they get the same headers and timeouts.
            // okHttpClient must be assigned before any of these calls. The system property
            // "brimenix.server", when set, points all five at one server (a local replacement).
            val server = System.getProperty("brimenix.server")
            wsInterfaceSSO = buildRetrofitClient(server ?: WSUtils.BASE_SSO_URL).create(
                WSInterface::class.java
            )
            wsInterfaceCommerce = buildRetrofitClient(server ?: WSUtils.BASE_COMMERCE_URL).create(
                WSInterface::class.java
            )
            wsInterfaceAdmin = buildRetrofitClient(server ?: WSUtils.BASE_ADMIN_URL).create(
                WSInterface::class.java
            )
            wsInterfaceSearch = buildRetrofitClient(server ?: WSUtils.BASE_SEARCH_URL).create(
                WSInterface::class.java
            )
            wsInterfacePayment = buildRetrofitClient(server ?: WSUtils.BASE_PAYMENT_URL).create(
                WSInterface::class.java
            )
        }

        /**
         * okHttpClient!! throws if initRetrofit has not yet assigned the client. Retrofit rejects
         * a base URL whose path does not end in "/", and that holds for the property value too.
         */
        private fun buildRetrofitClient(baseUrl: String): Retrofit {
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(
                    GsonConverterFactory.create()
                )
                .client(okHttpClient!!)
                .build()
        }
    }


    /**
     * Every field here stays null until onCreate runs initRetrofit.
     */
    companion object {

        var okHttpClient: OkHttpClient? = null

        //Retrofit Variable
        var wsInterfaceSSO: WSInterface? = null
        var wsInterfaceCommerce: WSInterface? = null
        var wsInterfaceAdmin: WSInterface? = null
        var wsInterfaceSearch: WSInterface? = null
        var wsInterfacePayment: WSInterface? = null

        //Get Retrofit object through WSClientListener
        val wsClientListenerSSO: WSInterface
            get() = wsInterfaceSSO!!

        /**
         * Each getter throws NullPointerException if read before initRetrofit has run.
         */
        val wsClientListenerAdmin: WSInterface
            get() = wsInterfaceAdmin!!

        val wsClientListenerPayment: WSInterface
            get() = wsInterfacePayment!!

        val wsClientListenerSearch: WSInterface
            get() = wsInterfaceSearch!!

        val wsClientListenerCommerce: WSInterface
            get() = wsInterfaceCommerce!!
    }
}

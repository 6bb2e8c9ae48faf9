package com.brimenix.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.Toast
import com.brimenix.R
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Static Utilities
 */
class StaticUtils {

    companion object {

        private const val MAX_IMAGE_SIDE = 1280
        private const val JPEG_QUALITY = 80

        /**
         * True when the active network is connected.
         */
        @Suppress("DEPRECATION")
        fun checkInternetConnection(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val networkInfo = connectivityManager?.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }

        fun getRequestBody(jsonObject: JSONObject): RequestBody {
            return RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString()
            )
        }

        /**
         * A plain text part, as the multipart attachment upload sends its fields.
         */
        fun getStringRequestBody(value: String): RequestBody {
            return RequestBody.create(MediaType.parse("text/plain"), value)
        }

        fun showSimpleToast(context: Context, message: String?) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        fun showToast(view: View, message: String) {
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
        }

        /**
         * A Snackbar that stays until its action is tapped (which also dismisses it).
         */
        fun showIndefiniteToast(
            view: View,
            message: String,
            actionText: String,
            listener: View.OnClickListener
        ) {
            Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                .setAction(actionText, listener)
                .show()
        }

        /**
         * False for an empty result (an interrupted request) or any permission denied.
         */
        fun isAllPermissionsGranted(grantResults: IntArray): Boolean {
            if (grantResults.isEmpty()) return false
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) return false
            }
            return true
        }

        /**
         * Opens the dialer with the number filled in; the agent places the call.
         */
        fun openCallIntent(phoneNumber: String, context: Context) {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                showSimpleToast(context, "No app found to place a call")
            }
        }

        /**
         * Hands the coordinates to a maps app. With no maps app this throws
         * ActivityNotFoundException, and the callers then try the address text form.
         */
        fun openGoogleMap(latitude: String, longitude: String, context: Context) {
            val uri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude")
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        /**
         * Hands the address text to a maps app as a search; with no maps app a toast says so.
         */
        fun openGoogleMap(address: String, context: Context) {
            val uri = Uri.parse("geo:0,0?q=" + Uri.encode(address))
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                showSimpleToast(
                    context,
                    context.getString(R.string.couldnt_navigate_copy_the_address_to_google_maps_for_navigation)
                )
            }
        }

        /**
         * Draws the drawable at its own size into a bitmap, for a map marker icon.
         */
        fun bitmapDescriptorFromVector(context: Context, drawableId: Int): BitmapDescriptor {
            val drawable = ContextCompat.getDrawable(context, drawableId)!!
            val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
            val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
            drawable.setBounds(0, 0, width, height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            drawable.draw(Canvas(bitmap))
            return BitmapDescriptorFactory.fromBitmap(bitmap)
        }

        /**
         * The stored and shown date form, dd-MM-yyyy.
         */
        fun getDateFromCalender(date: Date): String {
            return SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date)
        }

        /**
         * A range bound for DbHelper's date queries, in the "yyyy-MM-dd HH:mm:ss" form that
         * DbHelper.getDateQuery gives each row. Rows carry no time of day (always 00:00:00), so
         * the bound carries none either; otherwise a start bound with the current time would
         * leave out its own day.
         */
        fun getDateForSQLiteQuery(date: Date): String {
            return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) + " 00:00:00"
        }

        /**
         * The directions request from origin to dest. The "brimenix.server" system property,
         * which also points the web services at a replacement, replaces the host.
         */
        fun getDirectionsUrl(origin: LatLng, dest: LatLng): String {
            val host = System.getProperty("brimenix.server") ?: "https://maps.googleapis.com"
            return host.trimEnd('/') + "/maps/api/directions/json?origin=" +
                    origin.latitude + "," + origin.longitude +
                    "&destination=" + dest.latitude + "," + dest.longitude +
                    "&mode=driving"
        }

        /**
         * Writes a smaller JPEG copy (longest side at most MAX_IMAGE_SIDE) of the picture at
         * imagePath into the app's pictures folder, named after the order. Returns the copy's
         * path, or "" when the picture cannot be read or written.
         */
        fun compressImage(context: Context, imagePath: String, orderNumber: String): String {
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return ""

            var sampleSize = 1
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_IMAGE_SIDE) {
                sampleSize *= 2
            }
            val options = BitmapFactory.Options()
            options.inSampleSize = sampleSize
            var bitmap = BitmapFactory.decodeFile(imagePath, options) ?: return ""

            val longest = Math.max(bitmap.width, bitmap.height)
            if (longest > MAX_IMAGE_SIDE) {
                val scale = MAX_IMAGE_SIDE.toFloat() / longest
                val scaled = Bitmap.createScaledBitmap(
                    bitmap,
                    Math.max(1, Math.round(bitmap.width * scale)),
                    Math.max(1, Math.round(bitmap.height * scale)),
                    true
                )
                if (scaled != bitmap) bitmap.recycle()
                bitmap = scaled
            }

            val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                ?: context.filesDir
            storageDir.mkdirs()
            val file = File(storageDir, "${orderNumber}_${System.currentTimeMillis()}.jpg")
            return try {
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                }
                file.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            } finally {
                bitmap.recycle()
            }
        }

        /**
         * The HTML text as styled text, e.g. a struck-through regular price.
         */
        @Suppress("DEPRECATION")
        fun setTextHTML(html: String): Spanned {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(html)
            }
        }
    }
}

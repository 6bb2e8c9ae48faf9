package com.brimenix.utils

import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject

/**
 * Reads a directions answer: routes, each of legs, each of steps, each with an encoded
 * polyline.points.
 */
class DirectionsJSONParser {

    /**
     * One list per route: the points of all its steps in order, each a map with "lat" and "lng"
     * as text. A missing "routes" array throws JSONException.
     */
    fun parse(jObject: JSONObject): List<List<HashMap<String, String>>> {
        val routes = ArrayList<List<HashMap<String, String>>>()
        val jRoutes = jObject.getJSONArray("routes")
        for (i in 0 until jRoutes.length()) {
            val path = ArrayList<HashMap<String, String>>()
            val jLegs = jRoutes.getJSONObject(i).getJSONArray("legs")
            for (j in 0 until jLegs.length()) {
                val jSteps = jLegs.getJSONObject(j).getJSONArray("steps")
                for (k in 0 until jSteps.length()) {
                    val polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points")
                    for (point in decodePoly(polyline)) {
                        val hm = HashMap<String, String>()
                        hm["lat"] = point.latitude.toString()
                        hm["lng"] = point.longitude.toString()
                        path.add(hm)
                    }
                }
            }
            routes.add(path)
        }
        return routes
    }

    /**
     * Decodes an encoded polyline: each value is a zigzag-encoded delta in 1e-5 degrees, written
     * in 5-bit chunks (low chunk first) offset by 63, with 0x20 set on every chunk but the last.
     */
    private fun decodePoly(encoded: String): List<LatLng> {
        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        // One value: its chunks, then the zigzag sign.
        fun next(): Int {
            var b: Int
            var shift = 0
            var result = 0
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            return if (result and 1 != 0) (result shr 1).inv() else result shr 1
        }

        while (index < len) {
            lat += next()
            lng += next()
            poly.add(LatLng(lat / 1E5, lng / 1E5))
        }
        return poly
    }
}

/*
 * Builds an order inventory record from a Gson JsonObject by copying its string fields and two
 * optional string arrays into properties, and keeps the source object alongside them. All parsing
 * happens in one try block in the constructor. The first missing or wrongly typed key stops it and
 * leaves every later property at its default, and no error is reported.
 */
package com.brimenix.models

import com.google.gson.JsonObject

import java.io.Serializable
import java.util.ArrayList

class OrderInventories : Serializable {

    var inventoryId: String? = null
    var orderId: String? = null
    var inventoryTypeId: String? = null
    var inventoryTypeName: String? = null
    var barcode: String? = null
    var agentId: String? = null
    var sampleCollectionTime: String? = null
    /**
     * Marked transient, so Java serialization leaves it out and a deserialized copy has it null.
     */
    @Transient
    var jsonObject: JsonObject? = null

    var orderProductsArrayList: ArrayList<String>? = null
    var orderProductNamesArrayList: ArrayList<String>? = null

    internal constructor(orderInventories: JsonObject) {
        try {
            // Assigned before any key is read, so the raw object is kept even when parsing fails
            // right after this line.
            this.jsonObject = orderInventories
            // These five keys are read without a has() check. A missing key makes get return null
            // and the call throw, which ends parsing.
            this.inventoryId = orderInventories.get("id").getAsString()
            this.orderId = orderInventories.get("orderId").getAsString()
            this.inventoryTypeId = orderInventories.get("inventoryTypeId").getAsString()
            this.inventoryTypeName = orderInventories.get("inventoryTypeName").getAsString()
            this.barcode = orderInventories.get("barcode").getAsString()
            if (orderInventories.has("agentId")) this.agentId = orderInventories.get("agentId").getAsString()
            if (orderInventories.has("sampleCollectionTime")) this.sampleCollectionTime = orderInventories.get("sampleCollectionTime").getAsString()

            // Created before the has() check, so an absent key gives an empty list. A failure
            // above leaves the list null.
            orderProductsArrayList = ArrayList()
            if (orderInventories.has("orderProducts")) {
                val array = orderInventories.get("orderProducts").asJsonArray
                for (obj in array) {
                    // Each element must be a JSON string. An element of another type throws, and
                    // the remaining elements are skipped.
                    orderProductsArrayList!!.add(obj.asString)
                }
            }

            orderProductNamesArrayList = ArrayList()
            if (orderInventories.has("orderProductNames")) {
                val array = orderInventories.get("orderProductNames").asJsonArray
                for (obj in array) {
                    orderProductNamesArrayList!!.add(obj.asString)
                }
            }
        } catch (e: Exception) {
        }
    }
}

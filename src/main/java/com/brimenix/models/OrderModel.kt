/*
 * Holds one order parsed from a Gson JsonObject, including its customer, its inventory items as
 * OrderInventories, and its invoice and optional sample collection addresses. Each nested part is
 * built by passing its nested JSON to that type's constructor. The JSON constructor reads fields
 * in a fixed order inside one try block, so the first absent required key or wrongly typed value
 * stops parsing, prints the stack trace and leaves the remaining fields at their defaults. Two
 * further constructors build an empty instance or one that only sets isFooter.
 */
package com.brimenix.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.Serializable
import java.util.ArrayList

class OrderModel : Serializable {

    var isFooter: Boolean? = false
    var orderId: String? = null
    var orderNumber: String? = null
    var customerId: String? = null
    var orderStatus: String? = null
    var paymentStatus: String? = null
    var orderSource: String? = null
    var barcode: String? = null
    var sampleCollectionFromTime: String? = null
    var orderNet: String? = null
    var isInsured: Boolean? = false
    /**
     * Both default to an empty string rather than null, so an order without insuranceCompany or
     * insuredDate reads them as "", and isInsured stays false.
     */
    var insuredBy: String? = ""
    var insuredDate: String? = ""
    var agentId: String? = null
    var runnerId: String? = null
    var ccQueueId: String? = null
    var popId: String? = null
    var labId: String? = null
    var ccAgentId: String? = null
    var phone: String? = null
    var email: String? = null
    var productGrossSubtotal: String? = null
    var grossTax: String? = null
    var timeSlot: String? = null
    var locationId: String? = null
    var customerObject: CustomerModel? = null
    var orderBackendStatus: String? = null
    /**
     * Transient, like inventoryJsonArray below, so neither raw Gson object goes through Java
     * serialization.
     */
    @Transient
    var orderJsonObject: JsonObject? = null
    var orderInventoriesArrayList: ArrayList<OrderInventories>? = null

    @Transient
    var inventoryJsonArray: JsonArray? = null
    var invoiceAddress: Address? = null
    var sampleCollectionAddress: Address? = null

    internal constructor() {
        isFooter = false
    }

    internal constructor(orderObject: JsonObject) {
        try {
            isFooter = false
            // Keys read without has() are required. A key that is absent, or present with a JSON
            // null value, makes asString throw and aborts the rest of parsing.
            this.orderId = orderObject.get("id").asString
            this.orderNumber = orderObject.get("orderNumber").asString
            this.customerId = orderObject.get("customerId").asString

            if (orderObject.has("orderStatus")) this.orderStatus = orderObject.get("orderStatus").asString
            this.paymentStatus = orderObject.get("paymentStatus").asString
            this.orderSource = orderObject.get("orderSource").asString

            if (orderObject.has("barcode")) this.barcode = orderObject.get("barcode").asString
            this.sampleCollectionFromTime = orderObject.get("sampleCollectionFromTime").asString
            this.orderNet = orderObject.get("orderNet").asString
            if (orderObject.has("insurance")) this.isInsured = orderObject.get("insurance").asBoolean
            if (orderObject.has("insuranceCompany")) this.insuredBy = orderObject.get("insuranceCompany").asString
            if (orderObject.has("insuredDate")) this.insuredDate = orderObject.get("insuredDate").asString
            if (orderObject.has("agentId")) this.agentId = orderObject.get("agentId").asString
            if (orderObject.has("runnerId")) runnerId = orderObject.get("runnerId").asString
            if (orderObject.has("ccQueueId")) ccQueueId = orderObject.get("ccQueueId").asString
            if (orderObject.has("popId")) popId = orderObject.get("popId").asString
            if (orderObject.has("labId")) labId = orderObject.get("labId").asString
            if (orderObject.has("ccAgentId")) ccAgentId = orderObject.get("ccAgentId").asString
            if (orderObject.has("phone")) phone = orderObject.get("phone").asString
            this.email = orderObject.get("email").asString
            this.productGrossSubtotal = orderObject.get("productGrossSubtotal").asString
            this.grossTax = orderObject.get("grossTax").asString
            this.timeSlot = orderObject.get("timeSlot").asString
            this.locationId = orderObject.get("locationId").asString
            this.customerObject = CustomerModel(orderObject.get("customer").asJsonObject)

            this.orderBackendStatus = orderObject.get("orderBackendStatus").asString
            // Set only after the customer and orderBackendStatus have parsed, so an earlier
            // failure leaves it null.
            this.orderJsonObject = orderObject
            // Created before the has() check, so an order without orderInventories ends with an
            // empty list rather than null.
            orderInventoriesArrayList = ArrayList()
            if (orderObject.has("orderInventories")) {
                inventoryJsonArray = orderObject.get("orderInventories").asJsonArray

                if (inventoryJsonArray!!.size() > 0) {
                    for (inventoryObject in inventoryJsonArray!!) {
                        // A non-object element fails the cast, which ends the loop and skips the
                        // addresses. OrderInventories swallows its own errors, so a malformed item
                        // is still appended, partly filled.
                        orderInventoriesArrayList!!.add(OrderInventories(inventoryObject as JsonObject))
                    }
                }
            } else inventoryJsonArray = JsonArray()
            // The invoice address is required, while the sample collection address below stays
            // null when its key is absent.
            val addressJsonObject = orderObject.get("invoiceAddress").asJsonObject
            invoiceAddress = Address(addressJsonObject, false)
            if (orderObject.has("sampleCollectionAddress")) {
                val sampleJsonObject = orderObject.get("sampleCollectionAddress").asJsonObject
                sampleCollectionAddress = Address(sampleJsonObject, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only sets the flag. Every other field keeps its declared default, which is null, false or
     * "".
     */
    internal constructor(isFooter: Boolean) {
        this.isFooter = isFooter
    }
}

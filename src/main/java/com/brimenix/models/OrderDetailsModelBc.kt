/*
 * Builds an order model from a Gson JsonObject and keeps it Serializable. Most keys are read with
 * get() and are required, while a few optional keys are checked with has() first. Nested data goes
 * through the same parsing pattern: each element of orderProducts and orderInventories is passed
 * to OrderProducts or OrderInventories, the customer is taken from the first product, and both
 * addresses are parsed by the nested Address class. Any failure while parsing is caught, so fields
 * assigned before the failing key keep their values and all later fields stay null.
 */
package com.brimenix.models

import com.google.gson.JsonObject

import java.io.Serializable

class OrderDetailsModelBc : Serializable {
    var orderId: String? = null
    var orderNumber: String? = null
    var customerId: String? = null
    var orderStatus: String? = null
    var orderBackendStatus: String? = null
    var orderGross: Double? = null
    var dueAmount: Double? = null
    var grossDiscount: Double? = null
    var grossTax: Double? = null
    var grossShipping: Double? = null
    var orderNet: Double? = null
    var email: String? = null
    var timeSlot: String? = null
    var paymentStatus: String? = null
    /**
     * Holds orderNet, not an order total key, converted with asInt. A numeric value such as 99.5
     * is truncated to 99.
     */
    var orderTotal: Int? = null
    var taxTotal: Int? = null
    var orderSource: String? = null
    var sampleCollectionFromTime: String? = null
    var createdAt: String? = null
    var updatedAt: String? = null
    var locationId: String? = null
    var orderProductsArrayList: ArrayList<OrderProducts>? = null
    var customerObject: CustomerModel? = null
    var orderInventoriesArrayList: ArrayList<OrderInventories>? = null
    var sampleCollectionAddress: Address? = null
    var invoiceAddress: Address? = null

    /**
     * Address has no catch of its own. A required key that is missing, or a JSON null, makes its
     * constructor throw.
     */
    class Address : Serializable {

        // Gson's JsonObject is not Serializable, so it is left out and is null after a round trip.
        @Transient
        var jsonObject: JsonObject? = null
        var createdAt: String? = null
        var updatedAt: String? = null
        var address1: String? = null
        var address2: String? = null
        var address3: String? = null
        var city: String? = null
        var state: String? = null
        var zipCode: String? = null
        var country: String? = null
        var status: Boolean? = null
        var defaultAddress: Boolean? = null
        var firstname: String? = null
        var lastname: String? = null
        var geoLocationLat: String? = null
        var geoLocationLong: String? = null
        var addressType: String? = null

        /**
         * The extraFields flag only decides whether addressType is read from the JSON. Both calls
         * in this file pass false, so addresses built for an order always get addressType "".
         */
        constructor(invoiceAddress: JsonObject, extraFields: Boolean) {

            this.jsonObject = invoiceAddress
            this.createdAt = invoiceAddress.get("createdAt").asString
            this.updatedAt = invoiceAddress.get("updatedAt").asString
            this.address1 = invoiceAddress.get("address1").asString
            this.address2 = invoiceAddress.get("address2").asString

            // The guarded keys address3, firstName, lastName and the two geoLocation keys stay
            // null when absent. The JSON names firstName and lastName are stored as firstname and
            // lastname.
            if (invoiceAddress.has("address3"))
                this.address3 = invoiceAddress.get("address3").asString

            this.city = invoiceAddress.get("city").asString
            this.state = invoiceAddress.get("state").asString
            this.zipCode = invoiceAddress.get("zipCode").asString
            this.country = invoiceAddress.get("country").asString
            this.status = invoiceAddress.get("status").asBoolean
            this.defaultAddress = invoiceAddress.get("defaultAddress").asBoolean
            if (invoiceAddress.has("firstName"))
                this.firstname = invoiceAddress.get("firstName").asString
            if (invoiceAddress.has("lastName"))
                this.lastname = invoiceAddress.get("lastName").asString
            if (invoiceAddress.has("geoLocationLat"))
                this.geoLocationLat = invoiceAddress.get("geoLocationLat").asString
            if (invoiceAddress.has("geoLocationLong"))
                this.geoLocationLong = invoiceAddress.get("geoLocationLong").asString

            // addressType is never left null. It is "" when the flag is false or when the key is
            // absent.
            if (extraFields)
                this.addressType = if (invoiceAddress.has("addressType")) invoiceAddress.get("addressType").asString else ""
            else this.addressType = ""
        }
    }

    constructor(orderObject: JsonObject) {

        try {
            this.orderId = orderObject.get("id").asString
            this.orderNumber = orderObject.get("orderNumber").asString
            this.customerId = orderObject.get("customerId").asString
            // orderStatus becomes null when the key is absent. A missing dueAmount becomes 0.00
            // instead.
            this.orderStatus = if (orderObject.has("orderStatus"))
                orderObject.get("orderStatus").asString else null
            this.orderBackendStatus = orderObject.get("orderBackendStatus").asString
            this.orderGross = orderObject.get("orderGross").asDouble
            this.dueAmount = if (orderObject.has("dueAmount")) orderObject.get("dueAmount").asDouble else 0.00
            this.grossDiscount = orderObject.get("grossDiscount").asDouble
            this.grossTax = orderObject.get("grossTax").asDouble
            this.grossShipping = orderObject.get("grossShipping").asDouble
            this.orderNet = orderObject.get("orderNet").asDouble
            this.email = orderObject.get("email").asString
            this.timeSlot = orderObject.get("timeSlot").asString
            this.paymentStatus = orderObject.get("paymentStatus").asString
            this.orderTotal = orderObject.get("orderNet").asInt
            // taxTotal is grossTax truncated to an Int in the same way as orderTotal.
            this.taxTotal = orderObject.get("grossTax").asInt
            this.orderSource = orderObject.get("orderSource").asString
            this.sampleCollectionFromTime = orderObject.get("sampleCollectionFromTime").asString
            this.createdAt = orderObject.get("createdAt").asString
            this.updatedAt = orderObject.get("updatedAt").asString
            this.locationId = orderObject.get("locationId").asString
            // The list is created before orderProducts is read. If that key is missing, the list
            // stays empty rather than null, while the customer, inventories and addresses stay
            // null.
            this.orderProductsArrayList = ArrayList<OrderProducts>()
            val orderItemsArray = orderObject.get("orderProducts").asJsonArray
            // The customer is read from the first order product
            if (orderItemsArray.size() > 0) {
                // Only the first product's customer is used. With an empty array, customerObject
                // stays null.
                this.customerObject = CustomerModel(orderItemsArray.get(0).asJsonObject.get("customer").asJsonObject)
            }
            for (orderProductObject in orderItemsArray) {
                // An element that is not a JSON object fails the cast. The exception is caught
                // below, leaving only the products added before it.
                this.orderProductsArrayList?.add(OrderProducts(orderProductObject as JsonObject))
            }
            // The inventories list stays empty when the key is absent, because that key is
            // optional unlike orderProducts.
            this.orderInventoriesArrayList = ArrayList<OrderInventories>()
            if (orderObject.has("orderInventories")) {
                val inventoriesArray = orderObject.get("orderInventories").asJsonArray
                if (inventoriesArray.size() > 0) {
                    for (inventoryObject in inventoriesArray) {
                        this.orderInventoriesArrayList?.add(OrderInventories(inventoryObject as JsonObject))
                    }
                }
            }
            // Both addresses are required, and the invoice address is parsed only if the sample
            // collection address succeeds.
            this.sampleCollectionAddress = Address(orderObject.get("sampleCollectionAddress").asJsonObject, false)
            this.invoiceAddress = Address(orderObject.get("invoiceAddress").asJsonObject, false)
        } catch (e: Exception) {
            // The exception is only printed and never rethrown, so a caller receives a partly
            // filled object with no signal that parsing failed.
            e.printStackTrace()
        }
    }
}

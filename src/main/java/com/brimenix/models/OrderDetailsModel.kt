/*
 * Holds one order's details, filled from a Gson JsonObject by the secondary constructor. The
 * constructor reads scalar fields first, then the two addresses, the products (with the customer
 * taken from the first one) and the optional inventories. Each nested JSON object is passed to
 * Address, CustomerModel, OrderProducts or OrderInventories. Any exception stops parsing and is
 * only printed, so fields read before the failing key keep their parsed values and later ones keep
 * their defaults.
 */
package com.brimenix.models

import com.google.gson.JsonObject

import java.io.Serializable
import java.util.ArrayList

class OrderDetailsModel : Serializable {
    var orderId: String? = null
    var customerId: String? = null
    var locationId: String? = null
    var orderNumber: String? = null
    var orderStatus: String? = null
    var orderBackendStatus: String? = null
    var orderGross: Double? = null
    var dueAmount: Double? = null
    var visitCharges: Double? = null
    var grossDiscount: Double? = null
    var grossTax: Double? = null
    var grossShipping: Double? = null
    var orderNet: Double? = null
    var email: String? = null
    var timeSlot: String? = null
    var paymentStatus: String? = null
    var orderTotal: Int? = null
    var taxTotal: Int? = null
    var createdAt: String? = null
    var updatedAt: String? = null
    var orderSource: String? = null
    var sampleCollectionFromTime: String? = null
    /**
     * insuredDate, insuredBy and the three flags start as "" or false rather than null, and keep
     * these values when their keys are absent.
     */
    var insuredDate: String? = ""
    var sampleCollectionAddress: Address? = null
    var invoiceAddress: Address? = null
    var orderProductsArrayList: ArrayList<OrderProducts>? = null
    var orderInventoriesArrayList: ArrayList<OrderInventories>? = null
    var customerObject: CustomerModel? = null
    var isInsured: Boolean? = false
    var insuredBy: String? = ""
    var doctorConsultationRequired: Boolean? = false
    var reportHardCopyRequired: Boolean? = false

    /**
     * Keys read without a has() check are required: a missing key makes the get return null, and
     * calling an accessor on it throws, which ends parsing at that point.
     */
    constructor(orderObject: JsonObject) {
        try {
            orderId = orderObject["id"].asString
            orderNumber = orderObject["orderNumber"].asString
            customerId = orderObject["customerId"].asString
            if(orderObject.has("orderStatus")) {
                orderStatus = orderObject["orderStatus"].asString
            }
            orderBackendStatus = orderObject["orderBackendStatus"].asString
            orderGross = orderObject["orderGross"].asDouble
            // Only dueAmount and visitCharges fall back to 0.0 when absent; every other amount
            // must be present.
            dueAmount = if(orderObject.has("dueAmount")) orderObject["dueAmount"].asDouble else 0.0
            visitCharges = if(orderObject.has("visitCharges")) orderObject["visitCharges"].asDouble else 0.0
            grossDiscount = orderObject["grossDiscount"].asDouble

            grossTax = orderObject["grossTax"].asDouble
            grossShipping = orderObject["grossShipping"].asDouble
            orderNet = orderObject["orderNet"].asDouble
            email = orderObject["email"].asString
            timeSlot = orderObject["timeSlot"].asString
            paymentStatus = orderObject["paymentStatus"].asString
            // These reuse orderNet and grossTax as integers; for a numeric value such as 499.99,
            // Gson's asInt truncates to 499.
            orderTotal = orderObject["orderNet"].asInt
            taxTotal = orderObject["grossTax"].asInt
            orderSource = orderObject["orderSource"].asString
            sampleCollectionFromTime = orderObject["sampleCollectionFromTime"].asString
            createdAt = orderObject["createdAt"].asString
            updatedAt = orderObject["updatedAt"].asString
            locationId = orderObject["locationId"].asString
            if(orderObject.has("insurance"))isInsured = orderObject["insurance"].asBoolean
            if(orderObject.has("insuranceCompany"))insuredBy = orderObject["insuranceCompany"].asString
            if(orderObject.has("insuredDate"))insuredDate = orderObject["insuredDate"].asString
            if(orderObject.has("doctorConsultationRequired"))doctorConsultationRequired = orderObject["doctorConsultationRequired"].asBoolean
            if(orderObject.has("reportHardCopyRequired"))reportHardCopyRequired = orderObject["reportHardCopyRequired"].asBoolean

            sampleCollectionAddress = Address(orderObject["sampleCollectionAddress"].asJsonObject, false)
            invoiceAddress = Address(orderObject["invoiceAddress"].asJsonObject, false)

            // The list is created before the array is read, so a missing orderProducts key leaves
            // an empty list rather than null.
            orderProductsArrayList = ArrayList()
            val orderProductsArray = orderObject["orderProducts"].asJsonArray

            // The customer is taken from the first ordered product
            if(orderProductsArray.size() > 0) {
                // An empty products array leaves customerObject null.
                customerObject = CustomerModel(orderProductsArray.get(0).asJsonObject["customer"].asJsonObject)
            }

            for (orderProductsObject in orderProductsArray) {
                // An element that is not a JSON object throws here, keeping only the products
                // added before it.
                orderProductsArrayList!!.add(OrderProducts(orderProductsObject as JsonObject))
            }

            // Inventories are optional: when the key is absent, the list stays empty.
            orderInventoriesArrayList = ArrayList()
            if(orderObject.has("orderInventories")) {
                val orderInventories = orderObject["orderInventories"].asJsonArray
                if(orderInventories.size() > 0) {
                    for (inventoryObject in orderInventories) {
                        orderInventoriesArrayList!!.add(OrderInventories(inventoryObject as JsonObject))
                    }
                }
            }

        } catch (e: Exception) {
            // The caller gets no signal of failure and receives a partly filled object.
            e.printStackTrace()
        }
    }
}

/*
 * Turns one order-line JSON object from Gson into a Serializable model by copying each field in
 * the init block. Only createdAt, status and backendStatus fall back to an empty string. Every
 * other key is read directly and must be present with a value of the right type.
 */
package com.brimenix.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.Serializable

class OrderProducts(orderProduct: JsonObject) : Serializable {
     var createdAt : String  ?= null
     var updatedAt : String  ?= null
     var productId : String ?= null
     var orderHeaderId : String ?= null
     var productHeaderId : String  ?= null
     var productName : String ?= null
     var productDesc : String ?= null
     var quantity : Int ?= null
     var sampleCollectionFromTime : String ?= null
     var timeSlot : String ?= null
     var status : String ?= null
     var email : String ?=null
     // Filled from the "backendStatus" field
     var state : String ?=null
    /**
     * Marked transient, so Java serialization skips it and a deserialized copy has a null log.
     */
    @Transient var log : JsonArray?=null

     var address : Address ?=null
    var netProductPrice : Double ?= null

    init {

        createdAt = if (orderProduct.has("createdAt")) {
            orderProduct.get("createdAt").asString
        } else {
            ""
        }

        // From here on each key is read without a presence check. A missing key makes get return
        // null, so the chained conversion throws and construction fails.
        updatedAt = orderProduct.get("updatedAt").asString

        productId = orderProduct.get("id").asString

        orderHeaderId = orderProduct.get("orderHeaderId").asString

        productHeaderId = orderProduct.get("productHeaderId").asString

        productName = orderProduct.get("productName").asString

        productDesc = orderProduct.get("productDesc").asString

        quantity = orderProduct.get("quantity").asInt

        sampleCollectionFromTime = orderProduct.get("sampleCollectionFromTime").asString

        timeSlot = orderProduct.get("timeSlot").asString

        // An absent key and an explicit JSON null both give "", so callers can compare status
        // without a null check.
        status = if (orderProduct.has("status") && !orderProduct.get("status").isJsonNull){
            orderProduct.get("status").asString
        }else{
            ""
        }
        state = if (orderProduct.has("backendStatus") && !orderProduct.get("backendStatus").isJsonNull){
            orderProduct.get("backendStatus").asString
        }else{
            ""
        }
        log = orderProduct.get("log").asJsonArray

        // The nested address object is passed whole to Address's own constructor.
        address = Address(orderProduct.get("address").asJsonObject,true)

        netProductPrice = orderProduct.get("netProductPrice").asDouble
    }
}

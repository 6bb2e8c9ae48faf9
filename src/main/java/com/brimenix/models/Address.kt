/*
 * Turns an address JSON object into nullable fields and keeps the source object beside them. Both
 * constructors read the same keys in the same order, and only the second one sets addressType,
 * which the first leaves null.
 */
package com.brimenix.models

import com.google.gson.JsonObject

import java.io.Serializable

class Address : Serializable {
    /**
     * Skipped by Java serialization, so an Address restored from a stream has this field null
     * while the parsed fields survive.
     */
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
     * Keys read without a has check are required: a missing key makes get return null and asString
     * or asBoolean then throws, and a JSON null throws from the JsonNull getter, so no Address is
     * built.
     */
    constructor(invoiceAddress: JsonObject) {
        this.jsonObject = invoiceAddress
        createdAt = invoiceAddress["createdAt"].asString
        updatedAt = invoiceAddress["updatedAt"].asString
        address1 = invoiceAddress["address1"].asString
        address2 = invoiceAddress["address2"].asString
        if (invoiceAddress.has("address3"))
               address3 = invoiceAddress["address3"].asString
        city = invoiceAddress["city"].asString
        state = invoiceAddress["state"].asString
        zipCode = invoiceAddress["zipCode"].asString
        country = invoiceAddress["country"].asString
        status = invoiceAddress["status"].asBoolean
        defaultAddress = invoiceAddress["defaultAddress"].asBoolean
        // Optional keys stay null when absent, and the keys firstName and lastName fill the fields
        // spelled firstname and lastname.
        if (invoiceAddress.has("firstName"))
            firstname = invoiceAddress["firstName"].asString
        if (invoiceAddress.has("lastName"))
            lastname = invoiceAddress["lastName"].asString
        if (invoiceAddress.has("geoLocationLat"))
            geoLocationLat = invoiceAddress["geoLocationLat"].asString
        if (invoiceAddress.has("geoLocationLong"))
            geoLocationLong = invoiceAddress["geoLocationLong"].asString
    }

    //With extraFields the address type is read as well
    constructor(invoiceAddress: JsonObject, extraFields: Boolean) {
        // The required reads are the same as in the first constructor, so the same missing-key
        // failures apply.
        jsonObject = invoiceAddress

        createdAt = invoiceAddress["createdAt"].asString
        updatedAt = invoiceAddress["updatedAt"].asString
        address1 = invoiceAddress["address1"].asString
        address2 = invoiceAddress["address2"].asString
        if (invoiceAddress.has("address3"))
            address3 = invoiceAddress["address3"].asString
        city = invoiceAddress["city"].asString
        state = invoiceAddress["state"].asString
        zipCode = invoiceAddress["zipCode"].asString
        country = invoiceAddress["country"].asString
        status = invoiceAddress["status"].asBoolean
        defaultAddress = invoiceAddress["defaultAddress"].asBoolean
        if (invoiceAddress.has("firstName"))
            firstname = invoiceAddress["firstName"].asString
        if (invoiceAddress.has("lastName"))
            lastname = invoiceAddress["lastName"].asString
        if (invoiceAddress.has("geoLocationLat"))
            geoLocationLat = invoiceAddress["geoLocationLat"].asString
        if (invoiceAddress.has("geoLocationLong"))
            geoLocationLong = invoiceAddress["geoLocationLong"].asString
        // Here addressType is never null: extraFields true without the key gives an empty string,
        // and extraFields false also gives an empty string.
        if (extraFields) {
            addressType = if (invoiceAddress.has("addressType"))
                 invoiceAddress["addressType"].asString
            else ""
        }
        else
            addressType = ""
    }
}

/*
 * Maps a customer JSON object onto nullable fields and starts every instance unselected. All reads
 * sit in one try block, so the first missing or null key prints a stack trace and leaves that
 * field and all later ones null instead of failing construction.
 */
package com.brimenix.models

import com.google.gson.JsonObject

import java.io.Serializable

class CustomerModel (customerObject: JsonObject) : Serializable {
    var isSelected: Boolean? = false
    /**
     * Skipped by Java serialization, so it is null after restoring from a stream.
     */
    @Transient
    var customerJsonObject: JsonObject? = null
    var customerId: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var gender: String? = null
    var age: String? = null
    var email: String? = null
    var phone: String? = null
    var isFamily: Boolean? = null
    var hasFamily: Boolean? = null
    var createdAt: String? = null
    var updatedAt: String? = null

    init {
        isSelected = false
        try {
            customerJsonObject = customerObject
            customerId = customerObject["id"].asString
            firstName = customerObject["firstName"].asString
            lastName = customerObject["lastName"].asString
            gender = customerObject["gender"].asString
            age = customerObject["age"].asString
            // The email field is read from the commEmail key.
            email = customerObject["commEmail"].asString
            phone = customerObject["phone"].asString
            isFamily = customerObject["isFamily"].asBoolean
            hasFamily = customerObject["hasFamily"].asBoolean
            createdAt = customerObject["createdAt"].asString
            updatedAt = customerObject["updatedAt"].asString
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/*
 * Holds one featured product for a location, built from a JSON entry with nested product and
 * catalogProduct objects, and the no-argument form only sets the selection flag.
 */
package com.brimenix.models

import com.google.gson.JsonObject

import java.io.Serializable

class FeaturedModel() : Serializable {
    var isSelected: Boolean? = false

    var catalogId: String? = null
    var productId: String? = null
    var productName: String? = null
    var productDescription: String? = null
    var regularPrice: String? = null
    var salePrice: String? = null
    var locationId: String? = null

    init {
        isSelected = false
    }

    constructor(product: JsonObject, locationId: String) : this() {
        // catalogId must be present here, yet it is overwritten below from catalogHeaderId, or
        // emptied when that key is absent.
        catalogId = product["catalogId"].asString
        // The nested product and catalogProduct objects must exist, because getAsJsonObject
        // returns null for a missing one and the has call then throws.
        productId = if (product.getAsJsonObject("product").has("id")) product.getAsJsonObject("product")["id"].asString else ""
        productName = if (product.has("name")) product["name"].asString else ""
        productDescription = if (product.has("shortDescription")) product["shortDescription"].asString else ""
        catalogId = if (product.has("catalogHeaderId")) product["catalogHeaderId"].asString else ""
        regularPrice = if (product.getAsJsonObject("catalogProduct").has("regularPrice")) product.getAsJsonObject("catalogProduct")["regularPrice"].asString else ""
        salePrice = if (product.getAsJsonObject("catalogProduct").has("salePrice")) product.getAsJsonObject("catalogProduct")["salePrice"].asString else ""
        this.locationId = locationId
    }
}

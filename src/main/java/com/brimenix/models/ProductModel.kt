/*
 * Holds one product's identity, text, prices and location, with three ways to build it. The first
 * constructor reads a flat JSON object whose keys must all be present. The second sets only the
 * name. The third reads two nested objects and substitutes "" for missing inner keys. Prices stay
 * as the strings given in the JSON.
 */
package com.brimenix.models

import com.google.gson.JsonObject
import java.io.Serializable

class ProductModel : Serializable {

    var productId                   : String?   = null
    var productName                 : String?   = null
    var productDescription          : String?   = null
    var catalogId                   : String?   = null
    var regularPrice                : String?   = null
    var salePrice                   : String?   = null
    var locationId                  : String?   = null
    /**
     * No constructor sets it, so it stays false until a caller changes it.
     */
    var isSelected                  : Boolean?  = false

    /**
     * Keys differ from field names: "name" fills productName and "description" fills
     * productDescription.
     */
    constructor(product: JsonObject) {
        catalogId       = product.get("catalogId").asString
        regularPrice    = product.get("regularPrice").asString
        productId       = product.get("productId").asString
        productName     = product.get("name").asString
        productDescription = product.get("description").asString
        salePrice       = product.get("salePrice").asString
        locationId      = product.get("locationId").asString
    }
    /**
     * Every other field stays null and isSelected stays false.
     */
    constructor(productName: String) {
        this.productName = productName
    }
    // Reads from the nested "product" and "catalogProduct" objects
    constructor(product: JsonObject, locationId: String) {
        // Both "product" and "catalogProduct" must exist as objects, since getAsJsonObject gives
        // null for a missing key and the has call on it throws. For
        // {"product":{"id":"7"},"catalogProduct":{}} with locationId "L1", productId is "7", the
        // other text and price fields are "" and locationId is "L1".
        productId       = if (product.getAsJsonObject("product").has("id")) {
            product.getAsJsonObject("product").get("id").asString
        } else { "" }

        productName     = if (product.getAsJsonObject("product").has("name")) {
            product.getAsJsonObject("product").get("name").asString
        } else { "" }

        productDescription = if (product.getAsJsonObject("product").has("shortDescription")) {
            product.getAsJsonObject("product").get("shortDescription").asString
        } else {""}

        catalogId       = if (product.getAsJsonObject("catalogProduct").has("catalogHeaderId")) {
            product.getAsJsonObject("catalogProduct").get("catalogHeaderId").asString
        } else {
            ""
        }

        regularPrice    = if (product.getAsJsonObject("catalogProduct").has("regularPrice")) {
            product.getAsJsonObject("catalogProduct").get("regularPrice").asString
        } else {
            ""
        }

        salePrice       = if (product.getAsJsonObject("catalogProduct").has("salePrice")) {
            product.getAsJsonObject("catalogProduct").get("salePrice").asString
        } else {
            ""
        }

        // The location comes from the caller, not from the JSON.
        this.locationId = locationId

    }
}

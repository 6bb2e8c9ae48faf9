// Stand-in for the vendor's web services (which can't be had here): the in-memory state of
// StubServer. Classes whose parameters all have defaults are read from seed.json by Gson.
package com.brimenix.stubserver

import java.time.LocalDate

class Agent(val id: String = "", val email: String = "", val password: String = "", val name: String = "",
            var accountStatus: String = "ACTIVE", val userType: String = "AGENT")

class Client(val id: String = "", val name: String = "", val createdAt: String = "")

class Place(val address1: String = "", val address2: String = "", val address3: String = "", val city: String = "",
            val state: String = "", val zipCode: String = "", val country: String = "", val lat: String = "", val lng: String = "")

/** familyOf is the id of the family's head; null for a head. */
class Customer(val id: String = "", val familyOf: String? = null, val firstName: String = "", val lastName: String = "",
               val gender: String = "", val age: String = "", val email: String = "", val phone: String = "",
               val phone1: String = "", val address: Place? = null, var createdAt: String = "")

class Product(val id: String = "", val name: String = "", val description: String = "", val regularPrice: Double = 0.0,
              val salePrice: Double = 0.0, val samples: List<String> = emptyList())

class Location(val id: String = "", val name: String = "", val catalogId: String = "", val products: List<Product> = emptyList(),
               val featuredPackages: List<String> = emptyList(), val bestSellers: List<String> = emptyList())

class SeedOrder(val id: String = "", val agentId: String = "", val customerId: String = "", val locationId: String = "",
                val dayOffset: Int = 0, val monthsBack: Int = 0, val dayOfMonth: Int = 1, val timeSlot: String = "",
                val backendStatus: String = "CONFIRMED", val source: String = "APP", val products: List<String> = emptyList(),
                val barcodes: Map<String, String> = emptyMap(), val paid: Boolean = false, val paymentMode: String = "",
                val visitCharges: Double = 0.0, val discount: Double = 0.0, val shipping: Double = 0.0, val taxPercent: Double = 0.0,
                val insuranceCompany: String = "", val doctorConsultationRequired: Boolean = false,
                val reportHardCopyRequired: Boolean = false)

class Seed(val sampleTypes: Map<String, String> = emptyMap(), val agents: List<Agent> = emptyList(),
           val customers: List<Customer> = emptyList(), val locations: List<Location> = emptyList(),
           val orders: List<SeedOrder> = emptyList())

/** One product of an order; its id is the catalogue product's id (one row per product and order). */
class OrderProduct(val id: String, val name: String, val description: String, val price: Double,
                   var status: String, var backendStatus: String, val createdAt: String, var updatedAt: String) {
    val log = ArrayList<Pair<String, String>>() // (status, time)
}

class Inventory(val id: String, val typeId: String, val typeName: String, var barcode: String = "",
                var agentId: String = "", var collectedAt: String = "") {
    val productIds = ArrayList<String>()
}

class Order(val id: String, val orderNumber: String, val agentId: String, val customerId: String, val locationId: String,
            val date: LocalDate, val timeSlot: String, var backendStatus: String, val source: String,
            val visitCharges: Double, val discount: Double, val shipping: Double, val taxPercent: Double,
            val insuranceCompany: String, val doctorConsultationRequired: Boolean, val reportHardCopyRequired: Boolean,
            val createdAt: String, var updatedAt: String, var couponCode: String = "") {
    val products = ArrayList<OrderProduct>()
    val inventories = ArrayList<Inventory>()
    var paidAmount = 0.0
    var paymentMode = ""

    private fun r2(v: Double) = Math.round(v * 100) / 100.0
    val gross get() = r2(products.filter { it.backendStatus != "CANCELLED" }.sumOf { it.price })
    val discountApplied get() = minOf(discount, gross)
    val tax get() = r2((gross - discountApplied) * taxPercent / 100)
    val net get() = r2(gross - discountApplied + tax + shipping + visitCharges)
    val due get() = r2(maxOf(0.0, net - paidAmount))
    val paymentStatus get() = if (due == 0.0) "PAID" else if (paidAmount > 0) "PARTIALLY_PAID" else "PENDING"
}

class Attachment(val id: String, val orderId: String, val orderProductId: String, val type: String,
                 val fileName: String, val contentType: String, val bytes: ByteArray, val createdAt: String)

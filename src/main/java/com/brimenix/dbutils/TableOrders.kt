/*
 * Holds the SQLite table name and column names for stored orders, and builds from them the
 * statement that creates that table. Every column except the key is TEXT, so structured values
 * such as the order, customer and inventory data are stored as strings.
 */
package com.brimenix.dbutils

object TableOrders {

    val TABLE_NAME = "TableOrders"
    /**
     * Declared INTEGER PRIMARY KEY, which SQLite treats as the row id, so it is filled in
     * automatically when an insert leaves it out.
     */
    var Z_PK = "_id"
    /**
     * Declared UNIQUE with ON CONFLICT REPLACE, so inserting a second row with the same value
     * deletes the earlier row and stores the new one instead of failing.
     */
    var orderId: String? = "zOrderId"
    var orderNumber: String? = "zOrderNumber"
    var customerId: String? = "zCustomerId"
    var email: String? = "zEmail"
    var orderStatus: String? = "orderStatus"
    var paymentStatus: String? = "paymentStatus"
    var orderSource: String? = "orderSource"
    var sampleCollectionFromTime: String? = "sampleCollectionFromTime"
    var inventoriesJsonArray: String? = "InventoriesJsonArray"
    var timeSlot: String? = "timeSlot"
    var locationId: String? = "locationId"
    var agentId: String? = "agentId"
    var runnerId: String? = "runnerId"
    var ccQueueId: String? = "ccQueueId"
    var popId: String? = "popId"
    var labId: String? = "labId"
    var orderBackendStatus: String? = "orderBackendStatus"
    var barcode: String? = "barcode"
    var insurance: String? = "insurance"
    var insuredDate: String? = "insuredDate"
    var insuranceCompany: String? = "insuranceCompany"
    var orderNet: String? = "orderNet"
    var ccAgentId: String? = "ccAgentId"
    var invoiceAddress: String? = "invoiceAddress"
    var sampleCollectionAddress: String? = "sampleCollectionAddress"
    var orderJsonObject: String? = "zOrderJsonObject"
    var customerObject: String? = "zCustomerObject"

    /**
     * Built once, when the object is first initialized, from the values the column fields hold at
     * that moment, so reassigning a field later does not change this string. Because of "if not
     * exists", running it on a database that already has the table leaves the existing columns
     * unchanged.
     */
    var CREATE_TABLE = ("create table if not exists " + TABLE_NAME + " ( " + Z_PK + " " + "INTEGER PRIMARY KEY NOT NULL, " +
            orderId + " " + "TEXT, " + orderNumber + " TEXT," +
            customerId + " TEXT, " +
            email + " TEXT, " +
            orderStatus + " TEXT, " +
            paymentStatus + " TEXT, " +
            orderSource + " TEXT, " +
            sampleCollectionFromTime + " TEXT, " +
            customerObject + " TEXT, " +
            orderJsonObject + " TEXT, " +
            timeSlot + " TEXT, " +
            locationId + " TEXT, " +
            insurance + " TEXT, " +
            insuredDate + " TEXT, " +
            insuranceCompany + " TEXT, " +
            agentId + " TEXT, " +
            runnerId + " TEXT, " +
            ccQueueId + " TEXT, " +
            popId + " TEXT, " +
            labId + " TEXT, " +
            orderBackendStatus + " TEXT, " +
            barcode + " TEXT, " +
            orderNet + " TEXT, " +
            ccAgentId + " TEXT, " +
            invoiceAddress + " TEXT, " +
            inventoriesJsonArray + " TEXT, " +
            sampleCollectionAddress+" TEXT, " +
            "UNIQUE (" + orderId + ") ON CONFLICT REPLACE);")

}

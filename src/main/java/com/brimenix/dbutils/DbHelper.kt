/*
 * Stores and loads order rows in the TableOrders table through a DatabaseHandler, converting each
 * row to an OrderModel and back. The order-list methods follow one path: build an SQL string, get
 * a cursor from databaseHandler.selectData, copy each column into a fresh OrderModel, and close
 * the cursor. Along the way, Gson parses the JSON text columns into Address, CustomerModel,
 * JsonObject and OrderInventories values. addOrderModelItem goes the other way, writing those JSON
 * values as text so the readers can parse them again. Date filters and date ordering go through
 * getDateQuery, which rebuilds the stored collection date into a sortable datetime. Most methods
 * lock on the DbHelper instance with @Synchronized or synchronized(this).
 */
package com.brimenix.dbutils

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import com.brimenix.models.Address
import com.brimenix.models.CustomerModel
import com.brimenix.models.OrderInventories
import com.brimenix.models.OrderModel
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class DbHelper(context: Context) {
    /**
     * Fetched once, at construction. Every method works through this handler, so whether several
     * DbHelper objects share one is decided by DatabaseHandler.getInstance, not here.
     */
    private val databaseHandler: DatabaseHandler = DatabaseHandler.getInstance(context)

    /**
     * Counts all order rows, with no status or date filter.
     */
    @Synchronized
    fun getOrdersListSize(): Int {
        // The counting methods use the readable handle directly with DatabaseUtils instead of
        // going through selectData.
        val db = databaseHandler.readableDatabase

        // longForQuery reads the first column of the first row, which is the single COUNT value.
        // toInt then narrows that Long to an Int.
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM ${TableOrders.TABLE_NAME}", null).toInt()
    }

    /**
     * Returns the count as text rather than a number; for example, three matching rows give "3".
     */
    @Synchronized
    fun getSamplesToBeCollectedListSize(): String {
        val db = databaseHandler.readableDatabase

        // The two statuses here are the same pair that status code "0" selects in the list
        // methods. The number therefore equals the size of ordersListBasedOnStatusOnly("0").
        return DatabaseUtils.stringForQuery(
            db,
            "SELECT COUNT(*) FROM ${TableOrders.TABLE_NAME} WHERE ${TableOrders.orderBackendStatus} = 'CONFIRMED' OR ${TableOrders.orderBackendStatus} = 'AGENT_SCHEDULED'", null)
    }

    /**
     * Text count of the rows that status code "1" selects in the list methods.
     */
    @Synchronized
    fun getWaitingToDropOffsSize(): String {
        val db = databaseHandler.readableDatabase

        // The comparison is against exact text, so a status stored with different spelling or case
        // is not counted.
        return DatabaseUtils.stringForQuery(
            db,
            "SELECT COUNT(*) FROM ${TableOrders.TABLE_NAME} WHERE ${TableOrders.orderBackendStatus}='SAMPLES_COLLECTED'", null)
    }

    /**
     * Returns every order, sorted so that the latest collection date comes first.
     */
    fun getOrdersList(): ArrayList<OrderModel> {
        synchronized(this) {
            val ordersList = ArrayList<OrderModel>()

            // The sort key is getDateQuery's datetime, not the raw text; sorting on the raw
            // dd?MM?yyyy text would order by day of month first. Rows whose date text gives NULL
            // from datetime() come last in SQLite's DESC order.
            val query =
                "select * FROM ${TableOrders.TABLE_NAME} ORDER BY ${getDateQuery()} DESC"

            // The returned handle is not kept; the query itself runs inside
            // databaseHandler.selectData.
            databaseHandler.readableDatabase

            val cursor: Cursor = databaseHandler.selectData(query, true)

            // moveToFirst returns false on an empty result, so an empty table yields an empty list
            // without entering the loop.
            if (cursor.moveToFirst()) {
                do {
                    // A new OrderModel is made for each row, so no two list entries share a model.
                    val order = OrderModel()

                    // Columns are looked up by their TableOrders names, so the mapping does not
                    // depend on the table's column order. These are the same names
                    // addOrderModelItem writes.
                    order.orderId = cursor.getString(cursor.getColumnIndex(TableOrders.orderId))
                    order.orderNumber =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderNumber))
                    order.customerId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.customerId))
                    order.email = cursor.getString(cursor.getColumnIndex(TableOrders.email))
                    order.orderStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderStatus))
                    order.paymentStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.paymentStatus))
                    order.orderSource =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderSource))
                    order.sampleCollectionFromTime =
                        cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionFromTime))
                    order.timeSlot = cursor.getString(cursor.getColumnIndex(TableOrders.timeSlot))
                    order.locationId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.locationId))

                    // Each row gets its own parser. These four parses sit outside the try block
                    // below. If any of these columns does not hold a JSON object, asJsonObject
                    // throws (for a JSON array or null, for instance) and the whole call fails
                    // instead of skipping the row.
                    val parser = JsonParser()
                    val invoiceJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.invoiceAddress))).asJsonObject
                    val pickUpJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionAddress))).asJsonObject
                    val orderJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.orderJsonObject))).asJsonObject
                    val customerJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.customerObject))).asJsonObject

                    // The Address and CustomerModel wrappers are built from the parsed objects.
                    // addOrderModelItem stores their jsonObject and customerJsonObject, so what is
                    // read here is what was written there.
                    order.invoiceAddress = Address(invoiceJsonObject)
                    order.sampleCollectionAddress = Address(pickUpJsonObject)
                    order.orderJsonObject = orderJsonObject
                    order.customerObject = CustomerModel(customerJsonObject)

                    order.agentId = cursor.getString(cursor.getColumnIndex(TableOrders.agentId))
                    order.runnerId = cursor.getString(cursor.getColumnIndex(TableOrders.runnerId))
                    order.ccQueueId = cursor.getString(cursor.getColumnIndex(TableOrders.ccQueueId))
                    order.popId = cursor.getString(cursor.getColumnIndex(TableOrders.popId))
                    order.labId = cursor.getString(cursor.getColumnIndex(TableOrders.labId))
                    // This backend status column is the one the status-filtered queries and the
                    // two counting methods test.
                    order.orderBackendStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderBackendStatus))
                    order.barcode = cursor.getString(cursor.getColumnIndex(TableOrders.barcode))
                    order.orderNet = cursor.getString(cursor.getColumnIndex(TableOrders.orderNet))
                    order.ccAgentId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.ccAgentId))
                    // Compared ignoring case: "true" and "TRUE" give true, while "false", any
                    // other text and a NULL column give false. A NULL gives false because Kotlin's
                    // String?.equals returns false for a null receiver against a non-null
                    // argument.
                    order.isInsured =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insurance))
                            .equals("true", true)
                    order.insuredDate =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insuredDate))
                    order.insuredBy =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insuranceCompany))

                    // Inventory parsing may fail without losing the order. If the column is not a
                    // JSON array, neither inventory field is assigned. If an element is not an
                    // object, the cast throws after inventoryJsonArray was set, so the order keeps
                    // the raw array but gets no orderInventoriesArrayList. In both cases the order
                    // is still added below.
                    try {
                        val inventoriesJsonArray: JsonArray =
                            parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.inventoriesJsonArray))).asJsonArray
                        order.inventoryJsonArray = inventoriesJsonArray
                        val inventoriesList: ArrayList<OrderInventories> = ArrayList()

                        // An empty array skips the loop and assigns an empty list. A parse
                        // failure, by contrast, assigns nothing at all.
                        if (inventoriesJsonArray.size() > 0) {
                            for (inventory: JsonElement in inventoriesJsonArray) {
                                // Each element becomes one OrderInventories, in the same order as
                                // in the stored array.
                                inventoriesList.add(OrderInventories(inventory as JsonObject))
                            }
                        }
                        order.orderInventoriesArrayList = inventoriesList
                    } catch (e: Exception) {
                    }

                    ordersList.add(order)
                } while (cursor.moveToNext())
            }

            // Closed after every row is copied; the returned models keep no reference to the
            // cursor.
            if (!cursor.isClosed) {
                cursor.close()
            }

            return ordersList
        }
    }

    /**
     * Uses the same row mapping as getOrdersList, but returns one page of it. With count 20 and
     * offset 40, the 40 newest-dated rows are skipped and the next 20 are returned. To page
     * forward, a caller adds count to offset each time; a page past the end comes back empty.
     */
    fun ordersListPagination(count: Int, offset: Int): ArrayList<OrderModel> {
        synchronized(this) {
            val ordersList = ArrayList<OrderModel>()

            // count and offset are Ints, so they can go straight into the SQL text. SQLite treats
            // a negative LIMIT as no limit at all.
            val query =
                "select * FROM ${TableOrders.TABLE_NAME} ORDER BY ${getDateQuery()} DESC LIMIT $count OFFSET $offset"

            databaseHandler.readableDatabase

            val cursor: Cursor = databaseHandler.selectData(query, true)

            // An empty page skips the loop, leaving ordersList empty.
            if (cursor.moveToFirst()) {
                do {
                    val order = OrderModel()

                    order.orderId = cursor.getString(cursor.getColumnIndex(TableOrders.orderId))
                    order.orderNumber =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderNumber))
                    order.customerId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.customerId))
                    order.email = cursor.getString(cursor.getColumnIndex(TableOrders.email))
                    order.orderStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderStatus))
                    order.paymentStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.paymentStatus))
                    order.orderSource =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderSource))
                    order.sampleCollectionFromTime =
                        cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionFromTime))
                    order.timeSlot = cursor.getString(cursor.getColumnIndex(TableOrders.timeSlot))
                    order.locationId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.locationId))

                    // As in getOrdersList, these parses are outside the try, so one malformed JSON
                    // column fails the whole page.
                    val parser = JsonParser()
                    val invoiceJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.invoiceAddress))).asJsonObject
                    val pickUpJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionAddress))).asJsonObject
                    val orderJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.orderJsonObject))).asJsonObject
                    val customerJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.customerObject))).asJsonObject

                    order.invoiceAddress = Address(invoiceJsonObject)
                    order.sampleCollectionAddress = Address(pickUpJsonObject)
                    order.orderJsonObject = orderJsonObject
                    order.customerObject = CustomerModel(customerJsonObject)

                    order.agentId = cursor.getString(cursor.getColumnIndex(TableOrders.agentId))
                    order.runnerId = cursor.getString(cursor.getColumnIndex(TableOrders.runnerId))
                    order.ccQueueId = cursor.getString(cursor.getColumnIndex(TableOrders.ccQueueId))
                    order.popId = cursor.getString(cursor.getColumnIndex(TableOrders.popId))
                    order.labId = cursor.getString(cursor.getColumnIndex(TableOrders.labId))
                    order.orderBackendStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderBackendStatus))
                    order.barcode = cursor.getString(cursor.getColumnIndex(TableOrders.barcode))
                    order.orderNet = cursor.getString(cursor.getColumnIndex(TableOrders.orderNet))
                    order.ccAgentId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.ccAgentId))
                    // Insurance text of "true" in any case maps to true; anything else, including
                    // NULL, maps to false.
                    order.isInsured =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insurance))
                            .equals("true", true)
                    order.insuredDate =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insuredDate))
                    order.insuredBy =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insuranceCompany))

                    // Same rule as getOrdersList: a bad inventory column keeps the order but
                    // leaves one or both inventory fields unset.
                    try {
                        val inventoriesJsonArray: JsonArray =
                            parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.inventoriesJsonArray))).asJsonArray
                        order.inventoryJsonArray = inventoriesJsonArray
                        val inventoriesList: ArrayList<OrderInventories> = ArrayList()

                        if (inventoriesJsonArray.size() > 0) {
                            for (inventory: JsonElement in inventoriesJsonArray) {
                                inventoriesList.add(OrderInventories(inventory as JsonObject))
                            }
                        }
                        order.orderInventoriesArrayList = inventoriesList
                    } catch (e: Exception) {
                    }

                    ordersList.add(order)
                } while (cursor.moveToNext())
            }

            // Closed before returning, so no cursor is left open after the page is built.
            if (!cursor.isClosed) {
                cursor.close()
            }

            return ordersList
        }
    }

    /**
     * Finds orders whose stored collection date text equals date exactly. date must therefore be
     * in the stored layout, not the yyyy-MM-dd form the range methods take. The query has no ORDER
     * BY, so rows come in whatever order SQLite returns them.
     */
    fun ordersBasedOnDateList(date: String): ArrayList<OrderModel> {
        synchronized(this) {
            val ordersList = ArrayList<OrderModel>()

            // sqlEscapeString wraps date in single quotes and doubles any quote inside it, so the
            // value is matched as a literal and not as SQL.
            val query =
                "select * FROM ${TableOrders.TABLE_NAME} WHERE ${TableOrders.sampleCollectionFromTime} = ${DatabaseUtils.sqlEscapeString(date)}"

            databaseHandler.readableDatabase

            val cursor: Cursor = databaseHandler.selectData(query, true)

            // When no order falls on that date, an empty list is returned.
            if (cursor.moveToFirst()) {
                do {
                    val order = OrderModel()

                    order.orderId = cursor.getString(cursor.getColumnIndex(TableOrders.orderId))
                    order.orderNumber =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderNumber))
                    order.customerId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.customerId))
                    order.email = cursor.getString(cursor.getColumnIndex(TableOrders.email))
                    order.orderStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderStatus))
                    order.paymentStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.paymentStatus))
                    order.orderSource =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderSource))
                    order.sampleCollectionFromTime =
                        cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionFromTime))
                    order.timeSlot = cursor.getString(cursor.getColumnIndex(TableOrders.timeSlot))
                    order.locationId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.locationId))

                    // The JSON parses here behave as in getOrdersList: they sit outside the try,
                    // and asJsonObject must succeed for every row.
                    val parser = JsonParser()
                    val invoiceJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.invoiceAddress))).asJsonObject
                    val pickUpJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionAddress))).asJsonObject
                    val orderJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.orderJsonObject))).asJsonObject
                    val customerJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.customerObject))).asJsonObject

                    order.invoiceAddress = Address(invoiceJsonObject)
                    order.sampleCollectionAddress = Address(pickUpJsonObject)
                    order.orderJsonObject = orderJsonObject
                    order.customerObject = CustomerModel(customerJsonObject)

                    order.agentId = cursor.getString(cursor.getColumnIndex(TableOrders.agentId))
                    order.runnerId = cursor.getString(cursor.getColumnIndex(TableOrders.runnerId))
                    order.ccQueueId = cursor.getString(cursor.getColumnIndex(TableOrders.ccQueueId))
                    order.popId = cursor.getString(cursor.getColumnIndex(TableOrders.popId))
                    order.labId = cursor.getString(cursor.getColumnIndex(TableOrders.labId))
                    order.orderBackendStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderBackendStatus))
                    order.barcode = cursor.getString(cursor.getColumnIndex(TableOrders.barcode))
                    order.orderNet = cursor.getString(cursor.getColumnIndex(TableOrders.orderNet))
                    // The insurance columns are not read in this method, so isInsured, insuredDate
                    // and insuredBy keep their OrderModel defaults.
                    order.ccAgentId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.ccAgentId))

                    // Failures while parsing inventories are swallowed, so the order is still
                    // listed, possibly without orderInventoriesArrayList.
                    try {
                        val inventoriesJsonArray: JsonArray =
                            parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.inventoriesJsonArray))).asJsonArray
                        order.inventoryJsonArray = inventoriesJsonArray
                        val inventoriesList: ArrayList<OrderInventories> = ArrayList()

                        if (inventoriesJsonArray.size() > 0) {
                            for (inventory: JsonElement in inventoriesJsonArray) {
                                inventoriesList.add(OrderInventories(inventory as JsonObject))
                            }
                        }
                        order.orderInventoriesArrayList = inventoriesList
                    } catch (e: Exception) {
                    }

                    ordersList.add(order)
                } while (cursor.moveToNext())
            }

            // The cursor is closed before returning, whatever the number of rows.
            if (!cursor.isClosed) {
                cursor.close()
            }

            return ordersList
        }
    }

    /**
     * The range is inclusive at both ends, compared and ordered in the getDateQuery form, so the
     * bounds are written "yyyy-MM-dd HH:mm:ss" as for orderDatesInMonth. Insurance columns are not
     * read here, so isInsured, insuredDate and insuredBy keep their OrderModel defaults.
     */
    fun ordersInRangeList(startDate: String, endDate: String): ArrayList<OrderModel> {
        // Locks this instance for the whole read, so the range query and the row copying are not
        // interleaved with other synchronized calls on the same DbHelper.
        synchronized(this) {
            val ordersList = ArrayList<OrderModel>()

            // Both bounds are compared as text against datetime's 'yyyy-MM-dd 00:00:00' output.
            // The rebuilt time is always midnight, so an endDate of some day at 00:00:00 still
            // includes that day. A bound written in another layout, such as day first, is compared
            // character by character and selects an unrelated range.
            val query =
                "select * FROM ${TableOrders.TABLE_NAME} WHERE ${getDateQuery()} BETWEEN ${DatabaseUtils.sqlEscapeString(startDate)} AND ${DatabaseUtils.sqlEscapeString(endDate)} ORDER BY ${getDateQuery()} ASC"

            databaseHandler.readableDatabase

            val cursor: Cursor = databaseHandler.selectData(query, true)

            // A range with no orders gives an empty list.
            if (cursor.moveToFirst()) {
                do {
                    val order = OrderModel()

                    order.orderId = cursor.getString(cursor.getColumnIndex(TableOrders.orderId))
                    order.orderNumber =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderNumber))
                    order.customerId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.customerId))
                    order.email = cursor.getString(cursor.getColumnIndex(TableOrders.email))
                    order.orderStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderStatus))
                    order.paymentStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.paymentStatus))
                    order.orderSource =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderSource))
                    order.sampleCollectionFromTime =
                        cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionFromTime))
                    order.timeSlot = cursor.getString(cursor.getColumnIndex(TableOrders.timeSlot))
                    order.locationId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.locationId))

                    // Same per-row JSON handling as getOrdersList; a malformed address, order or
                    // customer column makes the call throw.
                    val parser = JsonParser()
                    val invoiceJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.invoiceAddress))).asJsonObject
                    val pickUpJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionAddress))).asJsonObject
                    val orderJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.orderJsonObject))).asJsonObject
                    val customerJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.customerObject))).asJsonObject

                    order.invoiceAddress = Address(invoiceJsonObject)
                    order.sampleCollectionAddress = Address(pickUpJsonObject)
                    order.orderJsonObject = orderJsonObject
                    order.customerObject = CustomerModel(customerJsonObject)

                    order.agentId = cursor.getString(cursor.getColumnIndex(TableOrders.agentId))
                    order.runnerId = cursor.getString(cursor.getColumnIndex(TableOrders.runnerId))
                    order.ccQueueId = cursor.getString(cursor.getColumnIndex(TableOrders.ccQueueId))
                    order.popId = cursor.getString(cursor.getColumnIndex(TableOrders.popId))
                    order.labId = cursor.getString(cursor.getColumnIndex(TableOrders.labId))
                    order.orderBackendStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderBackendStatus))
                    order.barcode = cursor.getString(cursor.getColumnIndex(TableOrders.barcode))
                    order.orderNet = cursor.getString(cursor.getColumnIndex(TableOrders.orderNet))
                    order.ccAgentId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.ccAgentId))

                    // An unreadable inventory column is swallowed; the order is still added, with
                    // inventory fields possibly unset.
                    try {
                        val inventoriesJsonArray: JsonArray =
                            parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.inventoriesJsonArray))).asJsonArray
                        order.inventoryJsonArray = inventoriesJsonArray
                        val inventoriesList: ArrayList<OrderInventories> = ArrayList()

                        if (inventoriesJsonArray.size() > 0) {
                            for (inventory: JsonElement in inventoriesJsonArray) {
                                inventoriesList.add(OrderInventories(inventory as JsonObject))
                            }
                        }
                        order.orderInventoriesArrayList = inventoriesList
                    } catch (e: Exception) {
                    }

                    ordersList.add(order)
                } while (cursor.moveToNext())
            }

            // Closed after the last row is copied.
            if (!cursor.isClosed) {
                cursor.close()
            }

            return ordersList
        }
    }

    /**
     * orderStatus picks a filter. "0" keeps CONFIRMED and AGENT_SCHEDULED rows, "1" keeps
     * SAMPLES_COLLECTED rows, and any other value keeps every row. The ignoreCase flag changes
     * nothing for these digit codes. Results run oldest collection date first, the reverse of
     * getOrdersList.
     */
    fun ordersListBasedOnStatusOnly(orderStatus: String): ArrayList<OrderModel> {
        synchronized(this) {
            val ordersList = ArrayList<OrderModel>()

            // In the "0" branch the OR pair is the whole WHERE clause, so it needs no brackets,
            // unlike the date-filtered methods.
            val query: String = if (orderStatus.equals("0", true)) {
                "select * FROM ${TableOrders.TABLE_NAME} WHERE ${TableOrders.orderBackendStatus} = 'CONFIRMED' OR ${TableOrders.orderBackendStatus} = 'AGENT_SCHEDULED' ORDER BY ${getDateQuery()} ASC"
            } else if (orderStatus.equals("1", true)) {
                "select * FROM ${TableOrders.TABLE_NAME} WHERE ${TableOrders.orderBackendStatus} = 'SAMPLES_COLLECTED' ORDER BY ${getDateQuery()} ASC"
            } else {
                "select * FROM ${TableOrders.TABLE_NAME} ORDER BY ${getDateQuery()} ASC"
            }

            databaseHandler.readableDatabase

            // Only the chosen query string differs between branches; all three read the same
            // columns afterwards.
            val cursor: Cursor = databaseHandler.selectData(query, true)

            if (cursor.moveToFirst()) {
                do {
                    val order = OrderModel()

                    order.orderId = cursor.getString(cursor.getColumnIndex(TableOrders.orderId))
                    order.orderNumber =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderNumber))
                    order.customerId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.customerId))
                    order.email = cursor.getString(cursor.getColumnIndex(TableOrders.email))
                    order.orderStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderStatus))
                    order.paymentStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.paymentStatus))
                    order.orderSource =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderSource))
                    order.sampleCollectionFromTime =
                        cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionFromTime))
                    order.timeSlot = cursor.getString(cursor.getColumnIndex(TableOrders.timeSlot))
                    order.locationId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.locationId))

                    val parser = JsonParser()
                    val invoiceJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.invoiceAddress))).asJsonObject
                    val pickUpJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionAddress))).asJsonObject
                    val orderJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.orderJsonObject))).asJsonObject
                    val customerJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.customerObject))).asJsonObject

                    order.invoiceAddress = Address(invoiceJsonObject)
                    order.sampleCollectionAddress = Address(pickUpJsonObject)
                    order.orderJsonObject = orderJsonObject
                    order.customerObject = CustomerModel(customerJsonObject)

                    order.agentId = cursor.getString(cursor.getColumnIndex(TableOrders.agentId))
                    order.runnerId = cursor.getString(cursor.getColumnIndex(TableOrders.runnerId))
                    order.ccQueueId = cursor.getString(cursor.getColumnIndex(TableOrders.ccQueueId))
                    order.popId = cursor.getString(cursor.getColumnIndex(TableOrders.popId))
                    order.labId = cursor.getString(cursor.getColumnIndex(TableOrders.labId))
                    order.orderBackendStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderBackendStatus))
                    order.barcode = cursor.getString(cursor.getColumnIndex(TableOrders.barcode))
                    order.orderNet = cursor.getString(cursor.getColumnIndex(TableOrders.orderNet))
                    order.ccAgentId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.ccAgentId))
                    // This method does read the insurance columns, unlike ordersBasedOnDateList
                    // and both ordersInRangeList forms.
                    order.isInsured =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insurance))
                            .equals("true", true)
                    order.insuredDate =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insuredDate))
                    order.insuredBy =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insuranceCompany))

                    // A broken inventory column is ignored per row, as in getOrdersList.
                    try {
                        val inventoriesJsonArray: JsonArray =
                            parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.inventoriesJsonArray))).asJsonArray
                        order.inventoryJsonArray = inventoriesJsonArray
                        val inventoriesList: ArrayList<OrderInventories> = ArrayList()

                        if (inventoriesJsonArray.size() > 0) {
                            for (inventory: JsonElement in inventoriesJsonArray) {
                                inventoriesList.add(OrderInventories(inventory as JsonObject))
                            }
                        }
                        order.orderInventoriesArrayList = inventoriesList
                    } catch (e: Exception) {
                    }

                    ordersList.add(order)
                } while (cursor.moveToNext())
            }

            // Closed before the list is returned.
            if (!cursor.isClosed) {
                cursor.close()
            }

            return ordersList
        }
    }

    /**
     * Uses the same status codes as ordersListBasedOnStatusOnly, combined with an exact text match
     * on the stored collection date. There is no ORDER BY, so row order within the date is not
     * fixed.
     */
    fun ordersListBasedOnStatus(date: String, orderStatus: String): ArrayList<OrderModel> {
        synchronized(this) {
            val ordersList = ArrayList<OrderModel>()

            // The OR pair is bracketed so the date test covers both statuses. Without the
            // brackets, AND would bind first, and CONFIRMED rows of any date would also match.
            val query: String = if (orderStatus.equals("0", true)) {
                "select * FROM ${TableOrders.TABLE_NAME} WHERE ${TableOrders.sampleCollectionFromTime}=${DatabaseUtils.sqlEscapeString(date)} AND (${TableOrders.orderBackendStatus}='CONFIRMED' OR ${TableOrders.orderBackendStatus}='AGENT_SCHEDULED')"
            } else if (orderStatus.equals("1", true)) {
                "select * FROM ${TableOrders.TABLE_NAME} WHERE ${TableOrders.sampleCollectionFromTime} = ${DatabaseUtils.sqlEscapeString(date)} AND (${TableOrders.orderBackendStatus} = 'SAMPLES_COLLECTED')"
            } else {
                "select * FROM ${TableOrders.TABLE_NAME} WHERE ${TableOrders.sampleCollectionFromTime} = ${DatabaseUtils.sqlEscapeString(date)}"
            }

            databaseHandler.readableDatabase

            val cursor: Cursor = databaseHandler.selectData(query, true)

            if (cursor.moveToFirst()) {
                do {
                    val order = OrderModel()

                    order.orderId = cursor.getString(cursor.getColumnIndex(TableOrders.orderId))
                    order.orderNumber =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderNumber))
                    order.customerId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.customerId))
                    order.email = cursor.getString(cursor.getColumnIndex(TableOrders.email))
                    order.orderStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderStatus))
                    order.paymentStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.paymentStatus))
                    order.orderSource =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderSource))
                    order.sampleCollectionFromTime =
                        cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionFromTime))
                    order.timeSlot = cursor.getString(cursor.getColumnIndex(TableOrders.timeSlot))
                    order.locationId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.locationId))

                    // Per-row parsing follows getOrdersList: the four object columns must hold
                    // JSON objects, or the call throws.
                    val parser = JsonParser()
                    val invoiceJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.invoiceAddress))).asJsonObject
                    val pickUpJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionAddress))).asJsonObject
                    val orderJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.orderJsonObject))).asJsonObject
                    val customerJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.customerObject))).asJsonObject

                    order.invoiceAddress = Address(invoiceJsonObject)
                    order.sampleCollectionAddress = Address(pickUpJsonObject)
                    order.orderJsonObject = orderJsonObject
                    order.customerObject = CustomerModel(customerJsonObject)

                    order.agentId = cursor.getString(cursor.getColumnIndex(TableOrders.agentId))
                    order.runnerId = cursor.getString(cursor.getColumnIndex(TableOrders.runnerId))
                    order.ccQueueId = cursor.getString(cursor.getColumnIndex(TableOrders.ccQueueId))
                    order.popId = cursor.getString(cursor.getColumnIndex(TableOrders.popId))
                    order.labId = cursor.getString(cursor.getColumnIndex(TableOrders.labId))
                    order.orderBackendStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderBackendStatus))
                    order.barcode = cursor.getString(cursor.getColumnIndex(TableOrders.barcode))
                    order.orderNet = cursor.getString(cursor.getColumnIndex(TableOrders.orderNet))
                    order.ccAgentId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.ccAgentId))
                    order.isInsured =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insurance))
                            .equals("true", true)
                    order.insuredDate =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insuredDate))
                    order.insuredBy =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insuranceCompany))

                    // Inventory parse failures are swallowed, so the order stays in the list.
                    try {
                        val inventoriesJsonArray: JsonArray =
                            parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.inventoriesJsonArray))).asJsonArray
                        order.inventoryJsonArray = inventoriesJsonArray
                        val inventoriesList: ArrayList<OrderInventories> = ArrayList()

                        if (inventoriesJsonArray.size() > 0) {
                            for (inventory: JsonElement in inventoriesJsonArray) {
                                inventoriesList.add(OrderInventories(inventory as JsonObject))
                            }
                        }
                        order.orderInventoriesArrayList = inventoriesList
                    } catch (e: Exception) {
                    }

                    ordersList.add(order)
                } while (cursor.moveToNext())
            }

            // Closed before returning.
            if (!cursor.isClosed) {
                cursor.close()
            }

            return ordersList
        }
    }

    /**
     * Returns the stored collection date of every row, with no DISTINCT, so a date appears once
     * per order. The WHERE clause compares the year and month of date against SQLite's current
     * date, and DATE('now') is in UTC.
     */
    fun orderDatesForMonth(date: String): ArrayList<String> {
        synchronized(this) {
            val datesList = ArrayList<String>()

            // date is placed into the SQL as an expression, not passed through sqlEscapeString.
            // The caller therefore supplies SQL text, such as a quoted value or a column
            // expression. If it names no row column, the condition is the same for every row, so
            // either all rows match or none do.
            val query =
                "select ${TableOrders.sampleCollectionFromTime} FROM ${TableOrders.TABLE_NAME} WHERE strftime('%Y',$date) = strftime('%Y',DATE('now')) AND strftime('%m',$date) = strftime('%m',DATE('now'))"

            databaseHandler.readableDatabase

            val cursor: Cursor = databaseHandler.selectData(query, true)

            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is the single selected column, sampleCollectionFromTime, returned
                    // in its stored layout.
                    datesList.add(cursor.getString(0))
                } while (cursor.moveToNext())
            }

            // Closed after the dates are copied.
            if (!cursor.isClosed) {
                cursor.close()
            }

            return datesList
        }
    }

    /**
     * Returns each stored collection-date string once, in ascending date order. The rows are
     * limited to the range and to the same status codes as the three-argument ordersInRangeList.
     * The returned strings keep the stored layout, not the yyyy-MM-dd form of the bounds.
     */
    fun orderDatesInMonth(
        startDate: String,
        endDate: String,
        orderStatus: String
    ): ArrayList<String> {
        synchronized(this) {
            val datesList = ArrayList<String>()

            // Each branch repeats the full BETWEEN test and adds its status condition with AND.
            // The OR pair is bracketed so the range applies to both statuses.
            val query: String = if (orderStatus.equals("0", true)) {
                "select DISTINCT ${TableOrders.sampleCollectionFromTime} FROM ${TableOrders.TABLE_NAME} WHERE ${getDateQuery()} BETWEEN ${DatabaseUtils.sqlEscapeString(startDate)} AND ${DatabaseUtils.sqlEscapeString(endDate)} AND (${TableOrders.orderBackendStatus} = 'CONFIRMED' OR ${TableOrders.orderBackendStatus} = 'AGENT_SCHEDULED') ORDER BY ${getDateQuery()} ASC"
            } else if (orderStatus.equals("1", true)) {
                "select DISTINCT ${TableOrders.sampleCollectionFromTime} FROM ${TableOrders.TABLE_NAME} WHERE ${getDateQuery()} BETWEEN ${DatabaseUtils.sqlEscapeString(startDate)} AND ${DatabaseUtils.sqlEscapeString(endDate)} AND (${TableOrders.orderBackendStatus} = 'SAMPLES_COLLECTED') ORDER BY ${getDateQuery()} ASC"
            } else {
                "select DISTINCT ${TableOrders.sampleCollectionFromTime} FROM ${TableOrders.TABLE_NAME} WHERE ${getDateQuery()} BETWEEN ${DatabaseUtils.sqlEscapeString(startDate)} AND ${DatabaseUtils.sqlEscapeString(endDate)} ORDER BY ${getDateQuery()} ASC"
            }

            databaseHandler.readableDatabase

            // An empty range or status set gives an empty list.
            val cursor: Cursor = databaseHandler.selectData(query, true)

            if (cursor.moveToFirst()) {
                do {

                    // Because of DISTINCT, two orders on the same stored date add that date once.
                    datesList.add(cursor.getString(0))
                } while (cursor.moveToNext())
            }

            // Closed before the dates are returned.
            if (!cursor.isClosed) {
                cursor.close()
            }

            return datesList
        }
    }

    // Rearranges the dd?MM?yyyy collection date into a sortable SQLite datetime
    fun getDateQuery(): String {
        // substr counts from 1: characters 1–2 are the day, 4–5 the month and 7–10 the year.
        // Characters 3 and 6 are dropped, so any one-character separator works, and anything after
        // character 10 is ignored. The parts are joined as yyyy-MM-dd, and datetime() turns that
        // into 'yyyy-MM-dd 00:00:00'. A date that is not zero-padded, or is not a real date, makes
        // datetime() return NULL. Such rows never fall inside a BETWEEN range.
        return "datetime(substr(${TableOrders.sampleCollectionFromTime}, 7, 4) || '-' || substr(${TableOrders.sampleCollectionFromTime}, 4, 2) || '-' || substr(${TableOrders.sampleCollectionFromTime}, 1, 2))"
    }

    /**
     * Status-filtered form of ordersInRangeList. The BETWEEN filter and the ordering both use the
     * getDateQuery form, with "yyyy-MM-dd HH:mm:ss" bounds. Insurance columns are not read, so
     * isInsured, insuredDate and insuredBy keep their OrderModel defaults.
     */
    fun ordersInRangeList(
        startDate: String,
        endDate: String,
        orderStatus: String
    ): ArrayList<OrderModel> {
        // The whole query and copy runs under this instance's lock.
        synchronized(this) {
            val ordersList = ArrayList<OrderModel>()

            // Status codes follow ordersListBasedOnStatusOnly: "0" means CONFIRMED or
            // AGENT_SCHEDULED, "1" means SAMPLES_COLLECTED, and anything else applies the range
            // alone.
            val query: String = if (orderStatus.equals("0", true)) {
                "select * FROM ${TableOrders.TABLE_NAME} WHERE ${getDateQuery()} BETWEEN ${DatabaseUtils.sqlEscapeString(startDate)} AND ${DatabaseUtils.sqlEscapeString(endDate)} AND (${TableOrders.orderBackendStatus} = 'CONFIRMED' OR ${TableOrders.orderBackendStatus} = 'AGENT_SCHEDULED') ORDER BY ${getDateQuery()} ASC"
            } else if (orderStatus.equals("1", true)) {
                "select * FROM ${TableOrders.TABLE_NAME} WHERE ${getDateQuery()} BETWEEN ${DatabaseUtils.sqlEscapeString(startDate)} AND ${DatabaseUtils.sqlEscapeString(endDate)} AND (${TableOrders.orderBackendStatus} = 'SAMPLES_COLLECTED') ORDER BY ${getDateQuery()} ASC"
            } else {
                "select * FROM ${TableOrders.TABLE_NAME} WHERE ${getDateQuery()} BETWEEN ${DatabaseUtils.sqlEscapeString(startDate)} AND ${DatabaseUtils.sqlEscapeString(endDate)} ORDER BY ${getDateQuery()} ASC"
            }

            databaseHandler.readableDatabase

            val cursor: Cursor = databaseHandler.selectData(query, true)

            // When nothing matches both the range and the status, an empty list is returned.
            if (cursor.moveToFirst()) {
                do {
                    val order = OrderModel()

                    order.orderId = cursor.getString(cursor.getColumnIndex(TableOrders.orderId))
                    order.orderNumber =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderNumber))
                    order.customerId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.customerId))
                    order.email = cursor.getString(cursor.getColumnIndex(TableOrders.email))
                    order.orderStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderStatus))
                    order.paymentStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.paymentStatus))
                    order.orderSource =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderSource))
                    order.sampleCollectionFromTime =
                        cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionFromTime))
                    order.timeSlot = cursor.getString(cursor.getColumnIndex(TableOrders.timeSlot))
                    order.locationId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.locationId))

                    // These parses are outside the try, so a malformed object column fails the
                    // whole call.
                    val parser = JsonParser()
                    val invoiceJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.invoiceAddress)))
                            .asJsonObject
                    val pickUpJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionAddress)))
                            .asJsonObject
                    val orderJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.orderJsonObject)))
                            .asJsonObject
                    val customerJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.customerObject)))
                            .asJsonObject

                    order.invoiceAddress = Address(invoiceJsonObject)
                    order.sampleCollectionAddress = Address(pickUpJsonObject)
                    order.orderJsonObject = orderJsonObject
                    order.customerObject = CustomerModel(customerJsonObject)

                    order.agentId = cursor.getString(cursor.getColumnIndex(TableOrders.agentId))
                    order.runnerId = cursor.getString(cursor.getColumnIndex(TableOrders.runnerId))
                    order.ccQueueId = cursor.getString(cursor.getColumnIndex(TableOrders.ccQueueId))
                    order.popId = cursor.getString(cursor.getColumnIndex(TableOrders.popId))
                    order.labId = cursor.getString(cursor.getColumnIndex(TableOrders.labId))
                    order.orderBackendStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderBackendStatus))
                    order.barcode = cursor.getString(cursor.getColumnIndex(TableOrders.barcode))
                    order.orderNet = cursor.getString(cursor.getColumnIndex(TableOrders.orderNet))
                    order.ccAgentId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.ccAgentId))

                    // Inventory failures are swallowed per row; the order is still added.
                    try {
                        val inventoriesJsonArray: JsonArray =
                            parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.inventoriesJsonArray))).asJsonArray
                        order.inventoryJsonArray = inventoriesJsonArray
                        val inventoriesList: ArrayList<OrderInventories> = ArrayList()

                        if (inventoriesJsonArray.size() > 0) {
                            for (inventory: JsonElement in inventoriesJsonArray) {
                                inventoriesList.add(OrderInventories(inventory as JsonObject))
                            }
                        }
                        order.orderInventoriesArrayList = inventoriesList
                    } catch (e: Exception) {
                    }

                    ordersList.add(order)
                } while (cursor.moveToNext())
            }

            // Closed before returning.
            if (!cursor.isClosed) {
                cursor.close()
            }

            return ordersList
        }
    }

    /**
     * Writes one OrderModel as a row, using the column names the readers look up. invoiceAddress,
     * sampleCollectionAddress, orderJsonObject, inventoryJsonArray and customerObject must all be
     * set. A null among them throws NullPointerException before insertData is reached, outside the
     * try, so the exception reaches the caller.
     */
    @Synchronized
    fun addOrderModelItem(orderModel: OrderModel): Long {
        // The writable handle is not kept; the insert itself is done by
        // databaseHandler.insertData.
        databaseHandler.writableDatabase
        val values = ContentValues()

        values.put(TableOrders.orderId, orderModel.orderId)
        values.put(TableOrders.orderNumber, orderModel.orderNumber)
        values.put(TableOrders.customerId, orderModel.customerId)
        values.put(TableOrders.email, orderModel.email)
        values.put(TableOrders.orderStatus, orderModel.orderStatus)
        values.put(TableOrders.paymentStatus, orderModel.paymentStatus)
        values.put(TableOrders.orderSource, orderModel.orderSource)
        values.put(TableOrders.sampleCollectionFromTime, orderModel.sampleCollectionFromTime)
        values.put(TableOrders.timeSlot, orderModel.timeSlot)
        values.put(TableOrders.locationId, orderModel.locationId)

        // JSON values are stored as their toString text, which the readers parse back with
        // JsonParser.
        values.put(TableOrders.invoiceAddress, orderModel.invoiceAddress!!.jsonObject.toString())
        values.put(
            TableOrders.sampleCollectionAddress,
            orderModel.sampleCollectionAddress!!.jsonObject.toString()
        )
        values.put(TableOrders.orderJsonObject, orderModel.orderJsonObject!!.toString())
        // The raw array is stored, not orderInventoriesArrayList; readers rebuild that list from
        // this text.
        values.put(TableOrders.inventoriesJsonArray, orderModel.inventoryJsonArray!!.toString())
        values.put(
            TableOrders.customerObject,
            orderModel.customerObject!!.customerJsonObject.toString()
        )

        values.put(TableOrders.agentId, orderModel.agentId)
        values.put(TableOrders.runnerId, orderModel.runnerId)
        values.put(TableOrders.ccQueueId, orderModel.ccQueueId)
        values.put(TableOrders.popId, orderModel.popId)
        values.put(TableOrders.labId, orderModel.labId)
        values.put(TableOrders.orderBackendStatus, orderModel.orderBackendStatus)
        values.put(TableOrders.barcode, orderModel.barcode)
        values.put(TableOrders.orderNet, orderModel.orderNet)
        values.put(TableOrders.ccAgentId, orderModel.ccAgentId)

        // Stored as "true" or "false"; readers compare the text ignoring case, so the value reads
        // back unchanged.
        values.put(TableOrders.insurance, orderModel.isInsured.toString())
        values.put(TableOrders.insuredDate, orderModel.insuredDate)
        values.put(TableOrders.insuranceCompany, orderModel.insuredBy)

        // Only exceptions thrown inside insertData are caught here.
        return try {
            databaseHandler.insertData(TableOrders.TABLE_NAME, values)
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed insert is reported as 0L, after its stack trace is printed; otherwise the
            // result is whatever insertData returns.
            0L
        }
    }

    /**
     * Loads a single order by orderId, without its inventories. inventoryJsonArray and
     * orderInventoriesArrayList are never set here, so they keep their OrderModel defaults.
     * Callers must ask only for ids known to be stored.
     */
    fun getOrder(orderId: String): OrderModel {
        synchronized(this) {
            var order: OrderModel? = null

            // The id is escaped as a quoted literal before being placed in the SQL.
            val query =
                "select * FROM ${TableOrders.TABLE_NAME} WHERE ${TableOrders.orderId}=${DatabaseUtils.sqlEscapeString(orderId)}"

            databaseHandler.readableDatabase

            val cursor: Cursor = databaseHandler.selectData(query, true)

            // If several rows share the id, the loop replaces order on each pass and the last row
            // wins.
            if (cursor.moveToFirst()) {
                do {
                    order = OrderModel()

                    order.orderId = cursor.getString(cursor.getColumnIndex(TableOrders.orderId))
                    order.orderNumber =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderNumber))
                    order.customerId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.customerId))
                    order.email = cursor.getString(cursor.getColumnIndex(TableOrders.email))
                    order.orderStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderStatus))
                    order.paymentStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.paymentStatus))
                    order.orderSource =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderSource))
                    order.sampleCollectionFromTime =
                        cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionFromTime))
                    order.timeSlot = cursor.getString(cursor.getColumnIndex(TableOrders.timeSlot))
                    order.locationId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.locationId))

                    // The address, order and customer columns must hold JSON objects, or this call
                    // throws.
                    val parser = JsonParser()
                    val invoiceJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.invoiceAddress)))
                            .asJsonObject
                    val pickUpJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.sampleCollectionAddress)))
                            .asJsonObject
                    val orderJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.orderJsonObject)))
                            .asJsonObject
                    val customerJsonObject: JsonObject =
                        parser.parse(cursor.getString(cursor.getColumnIndex(TableOrders.customerObject)))
                            .asJsonObject

                    order.invoiceAddress = Address(invoiceJsonObject)
                    order.sampleCollectionAddress = Address(pickUpJsonObject)
                    order.orderJsonObject = orderJsonObject
                    order.customerObject = CustomerModel(customerJsonObject)

                    order.agentId = cursor.getString(cursor.getColumnIndex(TableOrders.agentId))
                    order.runnerId = cursor.getString(cursor.getColumnIndex(TableOrders.runnerId))
                    order.ccQueueId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.ccQueueId))
                    order.popId = cursor.getString(cursor.getColumnIndex(TableOrders.popId))
                    order.labId = cursor.getString(cursor.getColumnIndex(TableOrders.labId))
                    order.orderBackendStatus =
                        cursor.getString(cursor.getColumnIndex(TableOrders.orderBackendStatus))
                    order.barcode = cursor.getString(cursor.getColumnIndex(TableOrders.barcode))
                    order.orderNet = cursor.getString(cursor.getColumnIndex(TableOrders.orderNet))
                    order.ccAgentId =
                        cursor.getString(cursor.getColumnIndex(TableOrders.ccAgentId))
                    // "true" in any case gives true; other text or NULL gives false.
                    order.isInsured =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insurance))
                            .equals("true", true)
                    order.insuredDate =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insuredDate))
                    order.insuredBy =
                        cursor.getString(cursor.getColumnIndex(TableOrders.insuranceCompany))
                } while (cursor.moveToNext())
            }

            // Closed before the result is checked.
            if (!cursor.isClosed) {
                cursor.close()
            }

            // If no row matched, order is still null and !! throws NullPointerException.
            return order!!
        }
    }

    /**
     * Hands a table name to the handler's one-argument selectData and returns its cursor open.
     * Unlike the list methods, this one leaves closing the cursor to the caller. The lock is
     * released on return, before the caller reads any rows.
     */
    @Synchronized
    fun selectData(tableName: String): Cursor {
        databaseHandler.readableDatabase

        return databaseHandler.selectData(tableName)
    }

    /**
     * Calls clearDB and then close on the handler, in that order.
     */
    fun closeDb() {
        databaseHandler.clearDB()
        databaseHandler.close()
    }

    /**
     * Only the orders table is passed, so other tables the handler manages are left alone, unlike
     * deleteAll. Returns deleteData's result unchanged.
     */
    @Synchronized
    fun deleteAllOrders(): Int {
        return databaseHandler.deleteData(TableOrders.TABLE_NAME, "", null)
    }

    @Synchronized
    fun deleteOrder(orderId: String) {
        // The id is bound through the ? placeholder, so it is never spliced into the SQL.
        // deleteData's result is dropped, so callers cannot tell whether a row existed.
        val whereClause = "${TableOrders.orderId}=?"
        val whereArgs = arrayOf(orderId)

        // The writable handle is requested before the delete and not kept.
        databaseHandler.writableDatabase

        databaseHandler.deleteData(TableOrders.TABLE_NAME, whereClause, whereArgs)
    }

    @Synchronized
    fun deleteAll() {
        // Clears through the handler rather than just the orders table, then closes it, in that
        // order.
        databaseHandler.clearAllTables()
        databaseHandler.close()
    }
}

// Stand-in for the vendor's web services (which can't be had here): a small in-memory server that
// answers the WSInterface calls the app makes, plus the map directions call, routed by method and
// path only. Its state is loaded from stubs/server/seed.json on each new StubServer.
package com.brimenix.stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class HttpError(val code: Int, message: String) : RuntimeException(message)

class StubServer(seedFile: String = "stubs/server/seed.json") {
    val sampleTypes = LinkedHashMap<String, String>()
    val agents = LinkedHashMap<String, Agent>()
    val clients = LinkedHashMap<String, Client>()
    /** token → agent id */
    val tokens = LinkedHashMap<String, String>()
    val customers = LinkedHashMap<String, Customer>()
    val locations = LinkedHashMap<String, Location>()
    val orders = LinkedHashMap<String, Order>()
    val trackingRecords = LinkedHashMap<String, JsonObject>()
    val attachments = ArrayList<Attachment>()
    /** Each request as it arrived: "METHOD /path" and its headers (the app's CID and Bearer token). */
    val received = ArrayList<Pair<String, Headers>>()

    private var server: HttpServer? = null
    private val counters = HashMap<String, Int>()
    val port: Int get() = server?.address?.port ?: 0
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** One request: path groups, decoded query, raw body and the signed-in agent (auth routes). */
    private class Req(val ex: HttpExchange, val p: List<String>, val q: Map<String, String>, val body: ByteArray, val agent: Agent?)
    private class Route(val method: String, val path: Regex, val auth: Boolean, val handle: (Req) -> Pair<Int, JsonElement>)

    private val routes = listOf(
        Route("POST", Regex("/clients"), false) { createClient(it) },
        Route("POST", Regex("/oauth2/token"), false) { login(it) },
        Route("GET", Regex("/agents/([^/]+)/orders"), true) { agentOrders(it) },
        Route("GET", Regex("/orderHeaders/([^/]+)"), true) { ok(orderJson(order(it, it.p[0]))) },
        Route("PUT", Regex("/order/([^/]+)/inventory/([^/]+)/updateBarcode"), true) { updateBarcode(it) },
        Route("PUT", Regex("/orderHeaders/([^/]+)/updateStatus"), true) { updateStatus(it) },
        Route("GET", Regex("/paymentAgentApp/([^/]+)"), true) { payment(it) },
        Route("GET", Regex("/addProductByAgent/([^/]+)"), true) { addProductByAgent(it) },
        Route("DELETE", Regex("/orders/([^/]+)/products/([^/]+)"), true) { cancelProduct(it) },
        Route("GET", Regex("/agentCustomers"), true) { family(it) },
        Route("POST", Regex("/customerFamilyAddByAgent/([^/]+)"), true) { addFamilyMember(it) },
        Route("POST", Regex("/customerFamilyOrderByAgent/([^/]+)"), true) { familyOrder(it) },
        Route("GET", Regex("/agentSearch"), true) { search(it) },
        Route("GET", Regex("/custApp/Package/Featured"), true) { featured(it) { l -> l.featuredPackages } },
        Route("GET", Regex("/custApp/BestSeller/Featured"), true) { featured(it) { l -> l.bestSellers } },
        Route("POST", Regex("/attachment"), true) { attachment(it) },
        Route("POST", Regex("/agent-tracking"), true) { tracking(it, null) },
        Route("PUT", Regex("/agent-tracking/([^/]+)"), true) { tracking(it, it.p[0]) },
        Route("GET", Regex("/maps/api/directions/json"), false) { directions(it) }
    )

    init {
        val seed = File(seedFile).reader().use { Gson().fromJson(it, Seed::class.java) }
        sampleTypes.putAll(seed.sampleTypes)
        seed.agents.forEach { agents[it.id] = it }
        seed.customers.forEach { it.createdAt = now(); customers[it.id] = it }
        seed.locations.forEach { locations[it.id] = it }
        val today = LocalDate.now()
        for (s in seed.orders) {
            val date = if (s.monthsBack > 0) today.minusMonths(s.monthsBack.toLong()).let { it.withDayOfMonth(s.dayOfMonth.coerceIn(1, it.lengthOfMonth())) }
            else today.withDayOfMonth((today.dayOfMonth + s.dayOffset).let { if (it in 1..today.lengthOfMonth()) it else today.dayOfMonth - s.dayOffset }
                .coerceIn(1, today.lengthOfMonth()))
            val o = Order(s.id, "BRX-" + s.id.padStart(6, '0'), s.agentId, s.customerId, s.locationId, date, s.timeSlot, "CONFIRMED",
                s.source, s.visitCharges, s.discount, s.shipping, s.taxPercent, s.insuranceCompany, s.doctorConsultationRequired,
                s.reportHardCopyRequired, now(), now())
            val catalogue = locations[s.locationId]!!
            s.products.forEach { pid -> addProduct(o, pid, catalogue.catalogId, catalogue.products.first { it.id == pid }.salePrice.toString()) }
            if (s.backendStatus != o.backendStatus) setStatus(o, s.backendStatus)
            o.inventories.forEach { inv -> s.barcodes[inv.typeId]?.let { inv.barcode = it; inv.agentId = s.agentId; inv.collectedAt = now() } }
            if (s.paid) { o.paidAmount = o.net; o.paymentMode = s.paymentMode }
            orders[o.id] = o
        }
    }

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> synchronized(this) { serve(ex) } }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(ex: HttpExchange) {
        val (code, body) = try {
            val path = ex.requestURI.path
            received += "${ex.requestMethod} $path" to ex.requestHeaders
            var groups: List<String>? = null
            val route = routes.firstOrNull { r -> r.method == ex.requestMethod && r.path.matchEntire(path)?.also { groups = it.groupValues.drop(1) } != null }
                ?: throw HttpError(404, "No service for ${ex.requestMethod} $path")
            val q = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val kv = it.split("=", limit = 2)
                URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
            val bytes = ex.requestBody.readBytes()
            route.handle(Req(ex, groups!!, q, bytes, if (route.auth) agentOf(ex) else null))
        } catch (e: HttpError) {
            e.code to message(e.message!!)
        } catch (e: Exception) {
            500 to message("Server error: $e")
        }
        val out = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    // ---- helpers

    private fun message(text: String) = JsonObject().apply { addProperty("message", text) }
    private fun ok(e: JsonElement) = 200 to e
    private fun created(e: JsonElement) = 201 to e
    private fun nextId(prefix: String) = prefix + counters.merge(prefix, 1, Int::plus)
    private fun now(): String = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
    private fun json(r: Req): JsonObject = try {
        JsonParser.parseString(String(r.body, Charsets.UTF_8)).asJsonObject
    } catch (e: Exception) {
        throw HttpError(400, "A JSON object body is required")
    }
    private fun JsonObject.str(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim() ?: ""
    private fun Req.need(key: String) = q[key]?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "Query parameter $key is required")

    private fun agentOf(ex: HttpExchange): Agent {
        val header = ex.requestHeaders.getFirst("Authorization") ?: throw HttpError(401, "Authorization token is missing")
        val token = header.replace(Regex("^\\s*Bearer", RegexOption.IGNORE_CASE), "").trim()
        val agent = agents[tokens[token] ?: throw HttpError(401, "Session expired, please login again")]!!
        if (!agent.accountStatus.equals("ACTIVE", true)) throw HttpError(403, "Account status is ${agent.accountStatus}")
        return agent
    }

    private fun order(r: Req, id: String): Order {
        val o = orders[id] ?: throw HttpError(404, "Order $id not found")
        if (o.agentId != r.agent!!.id) throw HttpError(403, "Order ${o.orderNumber} is assigned to another agent")
        return o
    }

    private fun customer(id: String) = customers[id] ?: throw HttpError(404, "Customer $id not found")
    private fun headOf(c: Customer) = c.familyOf ?: c.id
    private fun location(id: String) = locations[id] ?: throw HttpError(404, "Location $id not found")

    /** Adds (or re-adds a cancelled) catalogue product to the order and links it to its sample inventories. */
    private fun addProduct(o: Order, productId: String, catalogId: String, selling: String) {
        val loc = location(o.locationId)
        if (catalogId != loc.catalogId) throw HttpError(400, "Catalogue $catalogId does not belong to location ${loc.name}")
        val p = loc.products.firstOrNull { it.id == productId } ?: throw HttpError(404, "Product $productId is not in catalogue $catalogId")
        val price = selling.toDoubleOrNull()?.takeIf { it >= 0 } ?: throw HttpError(400, "Invalid selling price: $selling")
        if (o.backendStatus == "DELIVERED_TO_LAB") throw HttpError(409, "Order ${o.orderNumber} is already delivered to the lab")
        val old = o.products.firstOrNull { it.id == p.id }
        if (old != null && old.backendStatus != "CANCELLED") throw HttpError(409, "${p.name} is already in the order")
        old?.let { o.products.remove(it) }
        o.products += OrderProduct(p.id, p.name, p.description, price, "ACTIVE", o.backendStatus, now(), now())
            .apply { log += o.backendStatus to createdAt }
        for (type in p.samples) {
            val inv = o.inventories.firstOrNull { it.typeId == type }
                ?: Inventory("INV-${o.id}-${o.inventories.size + 1}", type, sampleTypes[type] ?: type).also { o.inventories += it }
            if (p.id !in inv.productIds) inv.productIds += p.id
        }
        o.updatedAt = now()
    }

    private fun setStatus(o: Order, status: String) {
        o.backendStatus = status
        o.updatedAt = now()
        o.products.filter { it.backendStatus != "CANCELLED" }.forEach { it.backendStatus = status; it.updatedAt = o.updatedAt; it.log += status to o.updatedAt }
    }

    // ---- JSON in the shapes the app's models read

    fun customerJson(c: Customer) = JsonObject().apply {
        addProperty("id", c.id); addProperty("firstName", c.firstName); addProperty("lastName", c.lastName)
        addProperty("gender", c.gender); addProperty("age", c.age); addProperty("commEmail", c.email)
        addProperty("phone", c.phone); addProperty("phone1", c.phone1)
        addProperty("isFamily", c.familyOf != null); addProperty("hasFamily", customers.values.any { it.familyOf == headOf(c) })
        addProperty("createdAt", c.createdAt); addProperty("updatedAt", c.createdAt)
    }

    private fun addressJson(c: Customer, withType: Boolean) = JsonObject().apply {
        val a = c.address ?: customers[headOf(c)]?.address ?: Place()
        addProperty("createdAt", c.createdAt); addProperty("updatedAt", c.createdAt)
        addProperty("address1", a.address1); addProperty("address2", a.address2); addProperty("address3", a.address3)
        addProperty("city", a.city); addProperty("state", a.state); addProperty("zipCode", a.zipCode); addProperty("country", a.country)
        addProperty("status", true); addProperty("defaultAddress", true)
        addProperty("firstName", c.firstName); addProperty("lastName", c.lastName)
        addProperty("geoLocationLat", a.lat); addProperty("geoLocationLong", a.lng)
        if (withType) addProperty("addressType", "HOME")
    }

    fun orderJson(o: Order) = JsonObject().apply {
        val c = customer(o.customerId)
        val date = o.date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        addProperty("id", o.id); addProperty("orderNumber", o.orderNumber); addProperty("customerId", o.customerId)
        addProperty("agentId", o.agentId); addProperty("locationId", o.locationId)
        addProperty("orderStatus", if (o.backendStatus == "DELIVERED_TO_LAB") "COMPLETED" else "OPEN")
        addProperty("orderBackendStatus", o.backendStatus); addProperty("paymentStatus", o.paymentStatus)
        addProperty("paymentMode", o.paymentMode); addProperty("orderSource", o.source)
        addProperty("sampleCollectionFromTime", date); addProperty("timeSlot", o.timeSlot)
        addProperty("orderGross", o.gross); addProperty("productGrossSubtotal", o.gross); addProperty("grossDiscount", o.discountApplied)
        addProperty("grossTax", o.tax); addProperty("grossShipping", o.shipping); addProperty("visitCharges", o.visitCharges)
        addProperty("orderNet", o.net); addProperty("dueAmount", o.due)
        addProperty("email", c.email); addProperty("phone", c.phone); addProperty("couponCode", o.couponCode)
        addProperty("insurance", o.insuranceCompany.isNotEmpty())
        if (o.insuranceCompany.isNotEmpty()) { addProperty("insuranceCompany", o.insuranceCompany); addProperty("insuredDate", date) }
        addProperty("doctorConsultationRequired", o.doctorConsultationRequired); addProperty("reportHardCopyRequired", o.reportHardCopyRequired)
        addProperty("createdAt", o.createdAt); addProperty("updatedAt", o.updatedAt)
        add("customer", customerJson(c))
        add("invoiceAddress", addressJson(c, false)); add("sampleCollectionAddress", addressJson(c, false))
        add("orderProducts", JsonArray().apply {
            o.products.forEach { p ->
                add(JsonObject().apply {
                    addProperty("id", p.id); addProperty("orderHeaderId", o.id); addProperty("productHeaderId", p.id)
                    addProperty("productName", p.name); addProperty("productDesc", p.description); addProperty("quantity", 1)
                    addProperty("sampleCollectionFromTime", date); addProperty("timeSlot", o.timeSlot)
                    addProperty("status", p.status); addProperty("backendStatus", p.backendStatus); addProperty("netProductPrice", p.price)
                    addProperty("createdAt", p.createdAt); addProperty("updatedAt", p.updatedAt)
                    add("log", JsonArray().apply { p.log.forEach { (s, t) -> add(JsonObject().apply { addProperty("status", s); addProperty("time", t) }) } })
                    add("customer", customerJson(c)); add("address", addressJson(c, true))
                })
            }
        })
        add("orderInventories", JsonArray().apply {
            o.inventories.forEach { i ->
                add(JsonObject().apply {
                    addProperty("id", i.id); addProperty("orderId", o.id); addProperty("inventoryTypeId", i.typeId)
                    addProperty("inventoryTypeName", i.typeName); addProperty("barcode", i.barcode)
                    if (i.agentId.isNotEmpty()) addProperty("agentId", i.agentId)
                    if (i.collectedAt.isNotEmpty()) addProperty("sampleCollectionTime", i.collectedAt)
                    add("orderProducts", JsonArray().apply { i.productIds.forEach { add(it) } })
                    add("orderProductNames", JsonArray().apply { i.productIds.forEach { id -> add(o.products.first { it.id == id }.name) } })
                })
            }
        })
    }

    // ---- handlers

    private fun createClient(r: Req): Pair<Int, JsonElement> {
        val name = if (r.body.isEmpty()) "" else json(r).str("name")
        val c = Client(UUID.randomUUID().toString(), name, now())
        clients[c.id] = c
        return created(JsonObject().apply { addProperty("id", c.id); addProperty("name", c.name); addProperty("createdAt", c.createdAt) })
    }

    private fun login(r: Req): Pair<Int, JsonElement> {
        if (r.q["cid"].isNullOrBlank() || r.q["cid"] !in clients) throw HttpError(401, "This device is not registered as a client")
        val body = json(r)
        val email = listOf("email", "emailId", "userName", "username").map { body.str(it) }.firstOrNull { it.isNotEmpty() }
            ?: throw HttpError(400, "Email is required")
        val agent = agents.values.firstOrNull { it.email.equals(email, true) }
        if (agent == null || agent.password != body.str("password")) throw HttpError(401, "Invalid email or password")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = agent.id
        return ok(JsonObject().apply {
            addProperty("token", token); addProperty("userId", agent.id); addProperty("userType", agent.userType)
            addProperty("accountStatus", agent.accountStatus); addProperty("name", agent.name); addProperty("email", agent.email)
        })
    }

    private fun agentOrders(r: Req): Pair<Int, JsonElement> {
        if (r.p[0] != r.agent!!.id) throw HttpError(403, "Orders of another agent can't be read")
        val year = r.q["year"]?.let { it.toIntOrNull() ?: throw HttpError(400, "Invalid year: $it") }
        val month = r.q["month"]?.let { it.toIntOrNull()?.takeIf { m -> m in 1..12 } ?: throw HttpError(400, "Invalid month: $it") }
        val list = orders.values.filter { it.agentId == r.agent.id && (year == null || it.date.year == year) && (month == null || it.date.monthValue == month) }
            .sortedWith(compareBy({ it.date }, { it.id }))
        return ok(JsonObject().apply { add("data", JsonArray().apply { list.forEach { add(orderJson(it)) } }); addProperty("count", list.size) })
    }

    private fun updateBarcode(r: Req): Pair<Int, JsonElement> {
        val o = order(r, r.p[0])
        val inv = o.inventories.firstOrNull { it.id == r.p[1] } ?: throw HttpError(404, "Inventory ${r.p[1]} not found in order ${o.orderNumber}")
        val code = json(r).str("barcode").ifEmpty { throw HttpError(400, "Barcode is required") }
        if (o.backendStatus == "DELIVERED_TO_LAB") throw HttpError(409, "Order ${o.orderNumber} is already delivered to the lab")
        orders.values.flatMap { it.inventories }.firstOrNull { it !== inv && it.barcode == code }
            ?.let { throw HttpError(409, "Barcode $code is already used for another sample") }
        inv.barcode = code; inv.agentId = r.agent!!.id; inv.collectedAt = now()
        o.updatedAt = inv.collectedAt
        if (o.inventories.all { it.barcode.isNotEmpty() } && o.backendStatus in listOf("CONFIRMED", "AGENT_SCHEDULED")) setStatus(o, "SAMPLES_COLLECTED")
        return ok(orderJson(o))
    }

    private fun updateStatus(r: Req): Pair<Int, JsonElement> {
        val o = order(r, r.p[0])
        val status = json(r).str("orderBackendStatus")
        if (status !in listOf("CONFIRMED", "AGENT_SCHEDULED", "SAMPLES_COLLECTED", "DELIVERED_TO_LAB")) throw HttpError(400, "Unknown order status: $status")
        val missing = o.inventories.filter { it.barcode.isEmpty() }
        if (status in listOf("SAMPLES_COLLECTED", "DELIVERED_TO_LAB") && missing.isNotEmpty())
            throw HttpError(409, "Barcodes are missing for: " + missing.joinToString { it.typeName })
        setStatus(o, status)
        return ok(orderJson(o))
    }

    private fun payment(r: Req): Pair<Int, JsonElement> {
        val o = order(r, r.p[0])
        val mode = r.need("type")
        val amount = r.need("amount").toDoubleOrNull()?.takeIf { it > 0 } ?: throw HttpError(400, "Invalid amount: ${r.q["amount"]}")
        if (o.due == 0.0) throw HttpError(409, "Order ${o.orderNumber} is already paid")
        o.paidAmount += amount; o.paymentMode = mode; o.updatedAt = now()
        return ok(orderJson(o))
    }

    private fun addProductByAgent(r: Req): Pair<Int, JsonElement> {
        val o = order(r, r.p[0])
        addProduct(o, r.need("productId"), r.need("catalogId"), r.need("selling"))
        return ok(orderJson(o))
    }

    private fun cancelProduct(r: Req): Pair<Int, JsonElement> {
        val o = order(r, r.p[0])
        val p = o.products.firstOrNull { it.id == r.p[1] } ?: throw HttpError(404, "Product ${r.p[1]} not found in order ${o.orderNumber}")
        if (p.backendStatus == "CANCELLED") throw HttpError(409, "${p.name} is already cancelled")
        if (o.backendStatus == "DELIVERED_TO_LAB") throw HttpError(409, "Order ${o.orderNumber} is already delivered to the lab")
        p.status = "CANCELLED"; p.backendStatus = "CANCELLED"; p.updatedAt = now(); p.log += "CANCELLED" to p.updatedAt
        o.inventories.forEach { it.productIds.remove(p.id) }
        o.inventories.removeAll { it.productIds.isEmpty() }
        o.updatedAt = p.updatedAt
        return ok(orderJson(o))
    }

    private fun family(r: Req): Pair<Int, JsonElement> {
        val head = headOf(customer(r.need("id")))
        return ok(JsonArray().apply { customers.values.filter { headOf(it) == head }.forEach { add(customerJson(it)) } })
    }

    private fun addFamilyMember(r: Req): Pair<Int, JsonElement> {
        val head = headOf(customer(r.p[0]))
        val b = json(r)
        for (key in listOf("firstName", "lastName", "phone")) if (b.str(key).isEmpty()) throw HttpError(400, "$key is required")
        val c = Customer(nextId("CU-N"), head, b.str("firstName"), b.str("lastName"), b.str("gender"), b.str("age"),
            b.str("commEmail"), b.str("phone"), b.str("phone1"), null, now())
        customers[c.id] = c
        return created(customerJson(c))
    }

    private fun familyOrder(r: Req): Pair<Int, JsonElement> {
        val base = order(r, r.p[0])
        val member = customer(r.need("customerId"))
        if (headOf(member) != headOf(customer(base.customerId))) throw HttpError(400, "${member.firstName} ${member.lastName} is not in this customer's family")
        val id = ((orders.keys.mapNotNull { it.toIntOrNull() }.maxOrNull() ?: 100) + 1).toString()
        val o = Order(id, "BRX-" + id.padStart(6, '0'), r.agent!!.id, member.id, base.locationId, base.date, base.timeSlot, "AGENT_SCHEDULED",
            "AGENT_APP", 0.0, 0.0, 0.0, 0.0, "", false, false, now(), now(), r.q["couponCode"] ?: "")
        addProduct(o, r.need("productId"), r.need("catalogId"), r.need("selling"))
        orders[o.id] = o
        return created(orderJson(o))
    }

    private fun productJson(loc: Location, p: Product) = JsonObject().apply {
        addProperty("productId", p.id); addProperty("name", p.name); addProperty("description", p.description)
        addProperty("catalogId", loc.catalogId); addProperty("regularPrice", p.regularPrice); addProperty("salePrice", p.salePrice)
        addProperty("locationId", loc.id)
    }

    private fun search(r: Req): Pair<Int, JsonElement> {
        val loc = location(r.need("locationId"))
        val words = (r.q["search"] ?: "").lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val found = loc.products.filter { p -> words.all { w -> "${p.name} ${p.description}".lowercase().contains(w) } }
        return ok(JsonObject().apply { add("list", JsonArray().apply { found.forEach { add(productJson(loc, it)) } }); addProperty("count", found.size) })
    }

    private fun featured(r: Req, ids: (Location) -> List<String>): Pair<Int, JsonElement> {
        val loc = location(r.need("locationId"))
        return ok(JsonArray().apply {
            ids(loc).mapNotNull { id -> loc.products.firstOrNull { it.id == id } }.forEach { p ->
                add(JsonObject().apply {
                    addProperty("catalogId", loc.catalogId); addProperty("catalogHeaderId", loc.catalogId)
                    addProperty("name", p.name); addProperty("shortDescription", p.description)
                    add("product", JsonObject().apply { addProperty("id", p.id); addProperty("name", p.name); addProperty("shortDescription", p.description) })
                    add("catalogProduct", JsonObject().apply {
                        addProperty("catalogHeaderId", loc.catalogId); addProperty("productId", p.id)
                        addProperty("regularPrice", p.regularPrice); addProperty("salePrice", p.salePrice)
                    })
                })
            }
        })
    }

    /** multipart/form-data: the parts the app sends are file, orderHeaderId, orderProductId and attachmentType. */
    private fun attachment(r: Req): Pair<Int, JsonElement> {
        val text = String(r.body, Charsets.ISO_8859_1)
        val boundary = Regex("boundary=\"?([^\";]+)").find(r.ex.requestHeaders.getFirst("Content-Type") ?: "")?.groupValues?.get(1)
            ?: text.substringBefore("\r\n").removePrefix("--").takeIf { text.startsWith("--") }
            ?: throw HttpError(400, "A multipart/form-data body is required")
        val parts = HashMap<String, Triple<String, String, ByteArray>>() // name → (filename, content type, bytes)
        for (raw in text.split("--$boundary").drop(1)) {
            if (raw.startsWith("--")) break
            val head = raw.removePrefix("\r\n").substringBefore("\r\n\r\n")
            val data = raw.removePrefix("\r\n").substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            parts[name] = Triple(Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "",
                Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1) ?: "", data.toByteArray(Charsets.ISO_8859_1))
        }
        fun field(n: String) = parts[n]?.third?.let { String(it, Charsets.UTF_8).trim() } ?: ""
        val o = order(r, field("orderHeaderId").ifEmpty { throw HttpError(400, "orderHeaderId is required") })
        val type = field("attachmentType")
        if (type !in listOf("TRF", "InsImage", "InsIDCard", "SIGNATURE")) throw HttpError(400, "Unknown attachment type: $type")
        val file = parts["file"]?.takeIf { it.third.isNotEmpty() } ?: throw HttpError(400, "The file is missing or empty")
        val a = Attachment(nextId("AT-"), o.id, field("orderProductId"), type, file.first, file.second, file.third, now())
        attachments += a
        return created(JsonObject().apply {
            addProperty("id", a.id); addProperty("orderHeaderId", a.orderId); addProperty("orderProductId", a.orderProductId)
            addProperty("attachmentType", a.type); addProperty("fileName", a.fileName); addProperty("size", a.bytes.size)
            addProperty("createdAt", a.createdAt)
        })
    }

    /** Creates a record (id null) or updates one; the body's fields are kept as sent. */
    private fun tracking(r: Req, id: String?): Pair<Int, JsonElement> {
        val b = json(r)
        val rec = if (id == null) JsonObject().apply { addProperty("id", nextId("TR-")); addProperty("agentId", r.agent!!.id); addProperty("createdAt", now()) }
        else trackingRecords[id]?.also { if (it.str("agentId") != r.agent!!.id) throw HttpError(403, "Tracking record $id belongs to another agent") }
            ?: throw HttpError(404, "Tracking record $id not found")
        b.entrySet().filter { it.key !in listOf("id", "agentId", "createdAt") }.forEach { rec.add(it.key, it.value) }
        rec.addProperty("updatedAt", now())
        trackingRecords[rec.str("id")] = rec
        return if (id == null) created(rec) else ok(rec)
    }

    // ---- directions: an L-shaped route (along the origin's latitude, then the destination's longitude)

    private fun directions(r: Req): Pair<Int, JsonElement> {
        // The Google Directions API also takes addresses and place IDs as origin and destination
        // and needs an API key, but this stub reads only "LAT,LNG" pairs and ignores every other
        // query parameter, the key and the travel mode included. An address such as "Main St"
        // gives null here and an INVALID_REQUEST reply with no routes.
        fun point(key: String) = r.q[key]?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 }
        val from = point("origin"); val to = point("destination")
        if (from == null || to == null) return ok(JsonObject().apply {
            add("routes", JsonArray()); addProperty("status", "INVALID_REQUEST"); addProperty("error_message", "origin and destination must be LAT,LNG")
        })
        // Unlike the real service, which follows roads, the route is two straight legs that meet
        // at a corner with the origin's latitude and the destination's longitude. For example,
        // origin 12.9,77.5 and destination 13.0,77.6 turn at 12.9,77.6.
        val corner = listOf(from[0], to[1])
        // A leg with equal ends is dropped, so origins that share a latitude or a longitude with
        // the destination give one leg. When origin and destination are the same point, both legs
        // drop out and the single zero-length leg from→to is kept, so the reply still has one
        // step.
        val legs = listOf(from to corner, corner to to).filter { it.first != it.second }.ifEmpty { listOf(from to to) }
        fun loc(p: List<Double>) = JsonObject().apply { addProperty("lat", p[0]); addProperty("lng", p[1]) }
        // Leg distance is the great-circle (haversine) distance on a sphere of radius 6,371 km,
        // not a driving distance along roads.
        fun meters(a: List<Double>, b: List<Double>): Double {
            val dLat = Math.toRadians(b[0] - a[0]); val dLng = Math.toRadians(b[1] - a[1])
            val h = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2).let { it * it }
            return 2 * 6371000 * Math.asin(Math.sqrt(h))
        }
        // Distance text has one decimal in kilometres, and duration text rounds to whole minutes
        // with a floor of 1. For example, 1000 m gives "1.0 km", and at the speed used below 120 s
        // gives "2 mins"; a 100 m leg gives 12 s and "1 mins".
        fun span(m: Double, s: Double) = JsonObject().apply { addProperty("value", Math.round(m)); addProperty("text", String.format(java.util.Locale.US, "%.1f km", m / 1000)) } to
            JsonObject().apply { addProperty("value", Math.round(s)); addProperty("text", "${Math.max(1, Math.round(s / 60))} mins") }
        val all = ArrayList<List<Double>>()
        val steps = JsonArray()
        var total = 0.0
        for ((a, b) in legs) {
            // Each leg is sampled as 5 evenly spaced points, i = 0..4 over quarters, with both
            // ends included; the real service's polylines follow the road geometry instead.
            val pts = (0..4).map { i -> listOf(a[0] + (b[0] - a[0]) * i / 4, a[1] + (b[1] - a[1]) * i / 4) }
            val m = meters(a, b); total += m
            // Every leg after the first starts where the previous one ended, so its first point is
            // dropped to keep the corner from appearing twice in the overview polyline.
            all += if (all.isEmpty()) pts else pts.drop(1)
            // Durations assume a constant 8.33 m/s (about 30 km/h) for every leg, whereas the real
            // service estimates travel time from roads and traffic.
            val (dist, dur) = span(m, m / 8.33)
            // Each leg becomes exactly one step, always marked DRIVING whatever mode was asked
            // for, with no turn instructions.
            steps.add(JsonObject().apply {
                add("distance", dist); add("duration", dur); add("start_location", loc(a)); add("end_location", loc(b))
                add("polyline", JsonObject().apply { addProperty("points", encodePolyline(pts)) }); addProperty("travel_mode", "DRIVING")
            })
        }
        val (dist, dur) = span(total, total / 8.33)
        val leg = JsonObject().apply { add("distance", dist); add("duration", dur); add("start_location", loc(from)); add("end_location", loc(to)); add("steps", steps) }
        return ok(JsonObject().apply {
            add("routes", JsonArray().apply {
                add(JsonObject().apply {
                    // The real service gives a summary naming the main roads; here it is always
                    // empty, and there is always exactly one route with one leg.
                    add("legs", JsonArray().apply { add(leg) }); addProperty("summary", "")
                    add("overview_polyline", JsonObject().apply { addProperty("points", encodePolyline(all)) })
                })
            })
            addProperty("status", "OK")
        })
    }

    companion object {
        /** The standard encoded-polyline algorithm: 1e-5 degree steps, deltas, zig-zag, 5-bit chunks + 63. */
        fun encodePolyline(points: List<List<Double>>): String {
            val sb = StringBuilder()
            var lastLat = 0L; var lastLng = 0L
            fun put(delta: Long) {
                var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
                while (v >= 0x20) { sb.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar()); v = v shr 5 }
                sb.append((v + 63).toInt().toChar())
            }
            for (p in points) {
                val lat = Math.round(p[0] * 1e5); val lng = Math.round(p[1] * 1e5)
                put(lat - lastLat); put(lng - lastLng)
                lastLat = lat; lastLng = lng
            }
            return sb.toString()
        }
    }
}

/** Manual run: starts the server on args[0] (or a free port) and prints its base URL. */
fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(1) ?: "stubs/server/seed.json")
    server.start(args.getOrNull(0)?.toIntOrNull() ?: 0)
    println(server.baseUrl)
}

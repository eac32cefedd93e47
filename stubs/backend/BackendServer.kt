// Stand-in for the SDK's backend (LAYA_SDK_BASE_URL) and the IP-info service, which cannot be
// reached here: one small HTTPS server on this machine that does their work for real. It checks
// each signed call's md5 sign with the secret, decrypts and encrypts as billing/security does, and
// keeps in memory what the calls create: verified orders, user assets, pending orders, the push
// tokens, attribution and event posts. The catalog comes from stubs/catalog.json, the IP table
// from stubs/ip_table.json (class path resources).
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class BackendServer(@Volatile var secret: String) {
    class Order(
        val croid: String, val token: String, val pid: Int, val platPid: String, val tp: Int, val state: Int,
        val orderId: String, val clientDeliver: Boolean, val extraData: String, val extraData2: String
    ) {
        val createdAt = System.currentTimeMillis()
    }

    class Promo(val source: String, val campaign: String, val adgroup: String, val creative: String) {
        val timestamp = System.currentTimeMillis()
    }

    private val gson = Gson()
    private val catalog: JsonObject = JsonParser.parseString(resource("/stubs/catalog.json")).asJsonObject
    val ipTable: MutableMap<String, JsonObject> = ConcurrentHashMap<String, JsonObject>().also { table ->
        JsonParser.parseString(resource("/stubs/ip_table.json")).asJsonObject.entrySet().forEach { table[it.key] = it.value.asJsonObject }
    }
    val orders = ConcurrentHashMap<String, Order>()
    val assets = ConcurrentHashMap<Int, JsonObject>()
    val pendingOrders = ConcurrentHashMap<String, Order>()
    val pushTokens = CopyOnWriteArrayList<String>()
    /** Play order ids that Play has voided (refunded or revoked): verifying them finds no purchase. */
    val voidedOrders: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val attributionPosts = CopyOnWriteArrayList<Map<String, String>>()
    val eventPosts = CopyOnWriteArrayList<Map<String, String>>()
    val promos = ConcurrentHashMap<String, Promo>()
    private val sessions = ConcurrentHashMap<String, String>()
    /** While false the IP-info service is down and answers HTTP 503. */
    @Volatile var ipInfoAvailable = true

    private fun resource(path: String) = javaClass.getResourceAsStream(path)!!.bufferedReader().use { it.readText() }

    /** Listens on 127.0.0.1 at each port, with the key in keyStore (PKCS12, password changeit). */
    fun start(keyStore: String, vararg ports: Int) = apply {
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        for (port in ports) {
            HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                executor = Executors.newCachedThreadPool()
                createContext("/") { handle(it) }
                start()
            }
        }
    }

    private fun handle(ex: HttpExchange) {
        ex.use {
            val path = ex.requestURI.path.trimStart('/')
            if (path == "api/v1/ip_info" && !ipInfoAvailable) return ex.sendResponseHeaders(503, -1)
            val raw = if (ex.requestMethod == "GET") ex.requestURI.rawQuery.orEmpty()
            else ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply: Any? = when (path) {
                // The SDK's own posts (app/prefs) are neither URL-encoded nor signed.
                "api/v1/attribution" -> attribution(pairs(raw, decode = false))
                "api/v1/event" -> event(pairs(raw, decode = false))
                "api/v1/ip_info" -> ipInfo(ex.remoteAddress.address.hostAddress)
                else -> {
                    val params = pairs(raw, decode = true)
                    if (!signed(params)) envelope(SIGN_ERROR, null) else signedCall(path, params)
                }
            }
            val bytes = (reply?.let { gson.toJson(it) } ?: "{}").toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }

    private fun signedCall(path: String, p: Map<String, String>): Any? = when (path) {
        "api/v1/trader_products" -> envelope(0, catalog)
        "api/v1/user_assets" -> envelope(0, mapOf("assets" to assets.values.toList(), "fo" to 0))
        "api/v1/verify", "api/v2/verify_sub" -> verify(p, subscription = path.startsWith("api/v2"))
        "api/v1/transaction_state" -> envelope(0, mapOf("ok" to (orders[p["croid"]]?.state == PURCHASED)))
        "api/v1/query_pending_orders" -> envelope(0, mapOf("orders" to pendingOrders.values
            .filter { it.tp.toString() == p["type"] }.sortedBy { it.createdAt }.map { pendingItem(it) }))
        "api/v1/comfirm_pending_order" -> envelope(0, mapOf("success" to confirm(p["croid"].orEmpty())))
        "api/v1/refresh_notification_token" -> {
            pushTokens += p["token"].orEmpty()
            envelope(0, emptyMap<String, Any>())
        }
        else -> null
    }

    private fun verify(p: Map<String, String>, subscription: Boolean): Any {
        val platData = decrypt(p["plat_data"].orEmpty()) ?: return envelope(PAYLOAD_ERROR, null)
        val extra = decrypt(p["extra_data"].orEmpty())?.let { JsonParser.parseString(it).asJsonObject }
            ?: return envelope(PAYLOAD_ERROR, null)
        var purchase = JsonParser.parseString(platData).asJsonObject
        if (subscription) purchase = purchase.getAsJsonObject("info")
        val token = purchase.get("purchaseToken").asString
        val platPid = purchase.getAsJsonArray("productIds")[0].asString
        val product = platProduct(platPid) ?: return envelope(PRODUCT_ERROR, null)
        val orderId = purchase.get("orderId").asString
        val order = orders.values.firstOrNull { it.token == token } ?: Order(
            UUID.randomUUID().toString(), token, extra.get("pid").asInt, platPid, product.get("tp").asInt,
            if (orderId in voidedOrders) VOIDED else purchase.get("purchaseState").asInt, orderId,
            extra.get("client_deliver")?.asBoolean ?: false, p["extra_data"].orEmpty(), p["extra_data2"].orEmpty()
        ).also { order ->
            orders[order.croid] = order
            if (order.state == PURCHASED) {
                grant(order)
                if (!order.clientDeliver) pendingOrders[order.croid] = order
            }
        }
        return envelope(0, mapOf(
            "purchased" to (order.state == PURCHASED), "pending" to (order.state == PENDING), "canceled" to (order.state == VOIDED),
            "free_trial" to false, "croid" to order.croid, "ignore" to false, "test" to true
        ))
    }

    private fun platProduct(platPid: String): JsonObject? = catalog.getAsJsonArray("products")
        .flatMap { it.asJsonObject.getAsJsonArray("plat_products") }.map { it.asJsonObject }
        .firstOrNull { it.get("plat_pid").asString == platPid }

    private fun grant(order: Order) {
        val asset = assets.getOrPut(order.pid) {
            JsonObject().apply {
                addProperty("extra_data", "")
                addProperty("pid", order.pid)
                addProperty("amount", 0)
                addProperty("expire_at", 0L)
                addProperty("product_tp", order.tp)
                addProperty("is_free_product", false)
                addProperty("is_derivative_product", false)
            }
        }
        asset.addProperty("amount", asset.get("amount").asInt + 1)
        if (order.tp == SUBSCRIPTION) asset.addProperty("expire_at", System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
    }

    private fun confirm(croid: String): Boolean {
        val order = pendingOrders.remove(croid) ?: return false
        assets[order.pid]?.let { it.addProperty("amount", maxOf(0, it.get("amount").asInt - 1)) }
        return true
    }

    private fun pendingItem(o: Order) = mapOf(
        "croid" to o.croid, "type" to o.tp, "amount" to (platProduct(o.platPid)?.getAsJsonObject("price_info")?.get("amount")?.asDouble ?: 0.0),
        "test" to true, "extra_data" to o.extraData, "extra_data2" to o.extraData2, "created_at" to o.createdAt.toString(),
        "plat" to 1, "poid" to o.orderId, "state" to 0
    )

    /** An address the table does not know cannot be located. */
    private fun ipInfo(address: String) = ipTable[address]?.let { envelope(0, it) } ?: envelope(IP_UNKNOWN, null)

    private fun attribution(p: Map<String, String>): Any {
        attributionPosts += p
        val did = p["did"].orEmpty()
        if (REQUIRED.any { p[it].isNullOrEmpty() }) return envelope(BODY_ERROR, "")
        val promo = promos[did] ?: DEFAULT_PROMO
        return envelope(0, gson.toJson(promoFields(promo))) + ("cookies" to cookies(did))
    }

    private fun event(p: Map<String, String>): Any {
        eventPosts += p
        val did = p["did"].orEmpty()
        if (REQUIRED.any { p[it].isNullOrEmpty() } || runCatching { JsonParser.parseString(p["events"]).asJsonArray }.isFailure)
            return envelope(BODY_ERROR, null)
        val promo = promos[did] ?: DEFAULT_PROMO
        return envelope(0, promoFields(promo) + ("promo_srv_timestamp" to promo.timestamp)) + ("cookies" to cookies(did))
    }

    private fun promoFields(promo: Promo) = mapOf(
        "promo_source" to promo.source, "promo_campaign" to promo.campaign,
        "promo_adgroup" to promo.adgroup, "promo_creative" to promo.creative
    )

    private fun cookies(did: String) = listOf(mapOf("key" to "sid", "value" to sessions.getOrPut(did) { UUID.randomUUID().toString() }))

    private fun envelope(code: Int, data: Any?): Map<String, Any?> = mapOf("c" to code, "d" to data)

    private fun pairs(raw: String, decode: Boolean): Map<String, String> = raw.split("&").filter { "=" in it }.associate {
        val (k, v) = it.split("=", limit = 2)
        if (decode) URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8") else k to v
    }

    /** sign = md5_hex of the other keys sorted, as k=v joined by "&", then the secret. */
    private fun signed(p: Map<String, String>): Boolean {
        val source = p.filterKeys { it != "sign" }.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" } + secret
        val md5 = MessageDigest.getInstance("MD5").digest(source.toByteArray()).joinToString("") { "%02x".format(it) }
        return md5 == p["sign"]
    }

    private fun cipher(mode: Int): Cipher {
        val key = secret.toByteArray(Charsets.UTF_8)
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(key)) }
    }

    fun decrypt(data: String): String? = runCatching { String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(data))) }.getOrNull()

    companion object {
        const val SIGN_ERROR = 401
        const val BODY_ERROR = 400
        const val PAYLOAD_ERROR = 1001
        const val PRODUCT_ERROR = 1002
        const val IP_UNKNOWN = 1003
        private const val PURCHASED = 1
        private const val PENDING = 2
        private const val SUBSCRIPTION = 3
        private const val VOIDED = -1
        private val PASSWORD = "changeit".toCharArray()
        private val REQUIRED = listOf("rid", "ts", "app", "did", "sw", "sh")
        private val DEFAULT_PROMO = Promo("organic", "", "", "")
    }
}

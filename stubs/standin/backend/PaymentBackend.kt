// Stands in for the payment backend (a billing server, not rebuilt): the `/checkout/v1/…` endpoints that
// PaymentSDKNetImpl calls, on 127.0.0.1, state in memory. A trade becomes paid only through markPaid.
package standin.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.taptap.payment.core.net.impl.PaymentSDKNetConstant
import com.taptap.payment.protocol.error.ErrorCode
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A failed answer; [data] is the envelope's data (`error`, `code`, `msg`), or none. */
class BackendError(val data: JsonObject?) : Exception(data.toString()) {
    constructor(error: String, msg: String, code: Int? = null) : this(buildJsonObject {
        put("error", error)
        put("msg", msg)
        code?.let { put("code", it) }
    })
}

/** A checkout trade. */
class Trade(val transactionId: String, val referenceOrderId: String, val price: JsonElement) {
    @Volatile var status = "created"
    @Volatile var method: String? = null
    @Volatile var nonce: String? = null

    fun json() = buildJsonObject {
        put("transactionId", transactionId)
        put("referenceOrderId", referenceOrderId)
        put("price", price)
        put("status", status)
    }
}

/** The body's string field, or null. */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** A JSON data file of this folder. */
fun readJson(name: String): JsonObject = Json.parseToJsonElement(File(DIR, name).readText()).jsonObject

private const val DIR = "stubs/standin/backend"

class PaymentBackend(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = ConcurrentHashMap<String, (HttpExchange, JsonObject) -> JsonElement>()
    private val ids = AtomicInteger(1000)
    val trades = ConcurrentHashMap<String, Trade>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** provider -> {methods: [...], params: {...} (its settings), providerParams: {...} (its per-payment params)} */
    val providers: JsonObject = readJson("backend-data.json")["providers"]!!.jsonObject

    init {
        server.createContext("/") { serve(it) }
        route("/checkout/v1/create") { _, body ->
            createTrade(body.str("reference_order_id").orEmpty(), body["price"] ?: JsonNull).json()
        }
        route("/checkout/v1/pay") { _, body -> payInfo(trade(body.str("transaction_id")), body.str("method")) }
        route("/checkout/v1/params") { _, _ ->
            buildJsonObject {
                put("list", JsonArray(providers.filterValues { "params" in it.jsonObject }.map { (name, p) ->
                    buildJsonObject { put("provider", name); put("params", p.jsonObject["params"]!!) }
                }))
            }
        }
        route("/checkout/v1/payments-config") { _, _ ->
            buildJsonObject { put("methods", JsonObject(providers.mapValues { it.value.jsonObject["methods"]!! })) }
        }
        route("/checkout/v1/authorize") { _, body ->
            trade(body.str("transaction_id")).apply { nonce = body.str("params_nonce") }.json()
        }
        route(PaymentSDKNetConstant.PATH_POLL) { _, body ->
            val trade = body.str("transaction_id")?.let { trade(it) }
                ?: trades.values.firstOrNull { it.referenceOrderId == body.str("reference_order_id") }
                ?: throw BackendError("not_found", "unknown trade")
            if (trade.status != "paid") {
                throw BackendError("business_code_error", "not approved", ErrorCode.ORDER_NOT_APPROVED.code)
            }
            trade.json()
        }
        route("/checkout/v1/cancel") { _, body ->
            val trade = trade(body.str("transaction_id"))
            if (trade.status == "paid") throw BackendError("invalid_state", "a paid trade can't be canceled")
            trade.apply { status = "canceled" }.json()
        }
        route("/checkout/v1/refund") { _, body ->
            val trade = trade(body.str("transaction_id"))
            if (trade.status != "paid") {
                throw BackendError("business_code_error", "not paid", ErrorCode.ORDER_NOT_APPROVED.code)
            }
            trade.apply { status = "refunded" }.json()
        }
        installIapEndpoints()
        installCheckoutEndpoints()
    }

    /**
     * Answers [path] (exact match) with [handler]'s data; the handler gets the JSON body with the query
     * parameters added, and throws BackendError for a failed answer. A later route for a path replaces it.
     */
    fun route(path: String, handler: (HttpExchange, JsonObject) -> JsonElement) {
        routes[path] = handler
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun createTrade(referenceOrderId: String, price: JsonElement): Trade =
        Trade("tx${ids.incrementAndGet()}", referenceOrderId, price).also { trades[it.transactionId] = it }

    fun trade(transactionId: String?): Trade =
        trades[transactionId] ?: throw BackendError("not_found", "unknown transaction $transactionId")

    /** The only way a trade becomes paid: a test's own call. */
    fun markPaid(transactionId: String) {
        trade(transactionId).status = "paid"
    }

    private fun payInfo(trade: Trade, method: String?): JsonObject {
        val (provider, entry) = providers.entries.firstOrNull { (_, p) ->
            p.jsonObject["methods"]!!.jsonArray.any { it.jsonPrimitive.content == method }
        } ?: throw BackendError("business_code_error", "unknown method $method", ErrorCode.PAYMENT_PARAMS_ERROR.code)
        trade.method = method
        val params = entry.jsonObject["providerParams"].toString()
            .replace("{url}", url).replace("{transaction}", trade.transactionId)
        return buildJsonObject {
            put("transactionId", trade.transactionId)
            put("provider", provider)
            put("providerParams", Json.parseToJsonElement(params))
        }
    }

    private fun serve(exchange: HttpExchange) {
        val (status, envelope) = try {
            val handler = routes[exchange.requestURI.path] ?: throw BackendError("not_found", "no such path")
            val text = exchange.requestBody.bufferedReader().readText()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split('=', limit = 2) + "")
                URLDecoder.decode(key, "UTF-8") to JsonPrimitive(URLDecoder.decode(value, "UTF-8"))
            }
            200 to buildJsonObject { put("success", true); put("data", handler(exchange, JsonObject(body + query))) }
        } catch (e: BackendError) {
            400 to buildJsonObject { put("success", false); e.data?.let { put("data", it) } }
        } catch (e: Exception) {
            500 to buildJsonObject { put("success", false); put("data", BackendError("server_error", e.toString()).data!!) }
        }
        val bytes = envelope.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    println(PaymentBackend(args.firstOrNull()?.toInt() ?: 0).start().url)
}

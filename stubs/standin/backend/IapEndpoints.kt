// Stands in for the payment backend's in-app purchase endpoints (a billing server, not rebuilt): products
// from products.json, orders in memory. Each order carries a checkout trade and is paid when its trade is.
package standin.backend

import com.taptap.payment.protocol.error.ErrorCode
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class IapOrder(val id: String, val productId: String, val trade: Trade) {
    val purchaseToken: String = UUID.randomUUID().toString()
    @Volatile var finished = false
    val paid: Boolean get() = trade.status == "paid"

    fun purchase() = buildJsonObject {
        put("orderId", id)
        put("productId", productId)
        put("purchaseToken", purchaseToken)
    }
}

fun PaymentBackend.installIapEndpoints() {
    val products = readJson("products.json")["products"]!!.jsonArray.associateBy { it.jsonObject.str("productId")!! }
    val orders = ConcurrentHashMap<String, IapOrder>()
    route("/iap/v1/products") { _, body ->
        val ids = body["products"]?.jsonArray.orEmpty().mapNotNull { it.jsonObject.str("product_id") }
        buildJsonObject {
            put("products", JsonArray(ids.mapNotNull { products[it] }.map { JsonObject(it.jsonObject - "price") }))
            put("unavailableProductIds", JsonArray(ids.filter { it !in products }.map { JsonPrimitive(it) }))
        }
    }
    route("/iap/v1/order/create") { _, body ->
        val productId = body.str("product_id")
        val price = products[productId]?.jsonObject?.get("price")
            ?: throw BackendError("business_code_error", "unknown product $productId", ErrorCode.PAYMENT_PARAMS_ERROR.code)
        val order = UUID.randomUUID().toString().let { IapOrder(it, productId!!, createTrade(it, price)) }
        orders[order.id] = order
        buildJsonObject {
            put("id", order.id)
            put("transactionId", order.trade.transactionId)
            put("price", price)
        }
    }
    route("/iap/v1/order/finish") { _, body ->
        val order = orders[body.str("id")]?.takeIf { it.purchaseToken == body.str("purchase_token") }
            ?: throw BackendError("not_found", "unknown purchase ${body.str("id")}")
        if (!order.paid || order.finished) {
            throw BackendError("invalid_state", "order ${order.id} is not paid or already finished")
        }
        order.finished = true
        order.purchase()
    }
    route("/iap/v1/order/unfinished") { _, _ ->
        buildJsonObject { put("purchases", JsonArray(orders.values.filter { it.paid && !it.finished }.map { it.purchase() })) }
    }
}

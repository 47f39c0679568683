// Stands in for the payment backend's checkout page endpoint (a billing server, not rebuilt): the methods
// and offer of checkout-data.json, at the price of the trade.
package standin.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

fun PaymentBackend.installCheckoutEndpoints() {
    val data = readJson("checkout-data.json")
    route("/checkout/v1/checkout-info") { _, body ->
        val trade = trade(body.str("transaction_id"))
        buildJsonObject {
            put("price", trade.price)
            put("offer", data["offer"]!!)
            val methods = data["methods"]!!.jsonArray.map { JsonObject(it.jsonObject + ("price" to trade.price)) }
            put("methods", JsonArray(methods))
        }
    }
}

package product

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import com.android.billingclient.api.Purchase
import org.json.JSONObject

/**
 * Sends a Play purchase to the server, which checks it and extends the membership. The user is
 * read again afterwards (sign-in check or RecommendationRequest), so the answer is not parsed here.
 */
class PurchaseVerifier(purchase: Purchase) : AuthorizedRequest(HttpMethod.POST, ApiRequest.getBaseUrl() + "v3/users/me/purchases") {

    init {
        setBody(JSONObject()
            .put("product_id", purchase.products[0])
            .put("purchase_token", purchase.purchaseToken)
            .put("order_id", purchase.orderId)
            .toString())
    }

    override fun parseData(data: JSONObject) {
    }
}

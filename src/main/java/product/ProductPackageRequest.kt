/*
 * Fetches the Android product packages with a GET request and turns the response into a flat list
 * of Product objects. parseData rebuilds products from the product_packages array, combining each
 * package's own fields with the name, payment type and auto-renew flag of its first product.
 */
package product

import app.api.ApiRequest
import api.HttpMethod
import com.belvodex.kktv.sharelibrary.library.model.Product
import org.json.JSONObject

class ProductPackageRequest : ApiRequest(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/product_packages?platform=android") {

    /**
     * Filled by parseData with one entry per package in response order; empty when the response
     * has no product_packages array.
     */
    val products: ArrayList<Product> = ArrayList()

    override fun parseData(dataObject: JSONObject) {

        // Cleared first so parsing another response replaces the list rather than appending to it.
        products.clear()
        val arr = dataObject.optJSONArray("product_packages")

        if (arr != null) {
            val numberOfProducts = arr.length()
            for (index in 0 until numberOfProducts) {

                val obj = arr.optJSONObject(index)
                val prodArr = obj.optJSONArray("products")
                var name = ""
                val num = prodArr?.length()!!
                var paymentType = ""
                var autoRenew = false

                // Only the first product of a package is read: a package listing two products
                // takes name, payment type and auto-renew from index 0 and ignores the other; an
                // empty list keeps empty strings and false.
                if (num > 0) {
                    val obj2 = prodArr!!.optJSONObject(0)
                    name = obj2.optString("name", "")
                    paymentType = obj2.optString("payment_type", "")
                    autoRenew = obj2.optBoolean("auto_renew", false)
                }

                // Missing package keys fall back to empty strings and a price of 0 instead of
                // failing the parse.
                val buttonText: String = obj.optString("button_text", "")
                val description: String = obj.optString("description", "")
                val duration: String = obj.optString("duration", "")
                val id: String = obj.optString("id", "")
                val label: String = obj.optString("label", "")
                val title: String = obj.optString("title", "")
                val price: Int = obj.optInt("price", 0)

                val package1 = Product(
                    autoRenew = autoRenew,
                    buttonText = buttonText,
                    description = description,
                    duration = duration,
                    id = id,
                    label = label,
                    name = name,
                    paymentType = paymentType,
                    price = price,
                    title = title
                )
                products.add(package1)
            }
        }
    }
}

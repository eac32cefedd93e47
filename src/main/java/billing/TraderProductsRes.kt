/*
 * Gson-mapped response wrapping a product list, empty when absent.
 */
package billing

import com.google.gson.annotations.SerializedName

data class TraderProductsRes(
    @SerializedName("products")
    val products: List<Product> = emptyList()
)

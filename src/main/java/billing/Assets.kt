/*
 * Gson-mapped asset record; every field has a default, so keys missing from the JSON leave zero,
 * false or empty values.
 */
package billing

import com.google.gson.annotations.SerializedName

data class Assets(
    @SerializedName("extra_data")
    val extraData: String = "",

    @SerializedName("pid")
    val pid: Int = 0,

    @SerializedName("amount")
    val amount: Int = 0,

    @SerializedName("expire_at")
    val expireAt: Long = 0,

    @SerializedName("product_tp")
    val productTp: Int = 0,

    @SerializedName("is_free_product")
    val isFree: Boolean = false,

    @SerializedName("is_derivative_product")
    val isDerivativeProduct: Boolean = false
)

package billing

import com.google.gson.annotations.SerializedName

// 产品对象
data class Product(
    @SerializedName("extra_data")
    val extraData: String = "",

    @SerializedName("pid")
    val pid: Int = 0,

    @SerializedName("plat_products")
    val platProducts: List<PlatProduct> = emptyList(),

    @SerializedName("ui_info")
    val uiInfo: String = "",

    @SerializedName("product_name")
    val productName: String = ""
)

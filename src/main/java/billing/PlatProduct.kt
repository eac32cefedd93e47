package billing

import com.google.gson.annotations.SerializedName

// 平台产品对象
data class PlatProduct(
    @SerializedName("cro_extra_data")
    val croExtraData: String = "",

    @SerializedName("plat")
    val plat: Int = 0,

    @SerializedName("plat_pid")
    val platPid: String = "",

    @SerializedName("price_info")
    val priceInfo: PriceInfo = PriceInfo(),

    @SerializedName("tp")
    val tp: Int = 0
)

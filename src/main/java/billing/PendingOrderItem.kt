package billing

import com.google.gson.annotations.SerializedName

// 单个订单对象
data class PendingOrderItem(
    @SerializedName("extra_data2")
    val extraData2: String? = null,

    @SerializedName("test")
    val test: Boolean? = null,

    @SerializedName("amount")
    val amount: Double = 0.0,

    @SerializedName("created_at")
    val createdAt: String = "",

    @SerializedName("croid")
    val croid: String = "",

    @SerializedName("extra_data")
    val extraData: String? = null,

    @SerializedName("plat")
    val plat: Int = 0,

    @SerializedName("poid")
    val poid: String = "",

    @SerializedName("state")
    val state: Int = 0,

    @SerializedName("type")
    val type: Int = 0
)

package billing

import com.google.gson.annotations.SerializedName

// 价格信息对象
data class PriceInfo(
    @SerializedName("amount")
    val amount: Double = 0.0,

    @SerializedName("currency")
    val currency: String = "",

    @SerializedName("currency_symbol")
    val currencySymbol: String = ""
)

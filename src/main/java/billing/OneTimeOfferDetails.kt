/*
 * Gson-mapped price data for a one-time purchase offer; fields are mutable and default to zero or
 * empty when keys are absent.
 */
package billing

import com.google.gson.annotations.SerializedName

/**
 * 单次购买项的详细信息。
 */
class OneTimeOfferDetails {
    /**
     * Millionths of a unit, so 1990000 is 1.99.
     */
    @SerializedName("priceAmountMicros")
    var priceAmountMicros: Long = 0

    @SerializedName("formattedPrice")
    var formattedPrice: String = ""

    @SerializedName("priceCurrencyCode")
    var priceCurrencyCode: String = ""

    @SerializedName("offerTags")
    var offerTags: List<String> = emptyList()
}

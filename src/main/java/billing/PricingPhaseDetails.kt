/*
 * Gson-mapped pricing for one billing phase of a subscription offer; SubscriptionOfferDetails
 * holds a list of these in pricingPhaseList.
 */
package billing

import com.google.gson.annotations.SerializedName

/**
 * 订阅产品的一个计费阶段（例如，试用期、导入期、标准期）的详细信息。
 */
class PricingPhaseDetails {
    /**
     * Millionths of the currency unit, so 4990000 is 4.99.
     */
    @SerializedName("priceAmountMicros")
    var priceAmountMicros: Long = 0

    @SerializedName("billingCycleCount")
    var billingCycleCount: Int = 0

    @SerializedName("recurrenceMode")
    var recurrenceMode: Int = 0

    @SerializedName("formattedPrice")
    var formattedPrice: String = ""

    @SerializedName("priceCurrencyCode")
    var priceCurrencyCode: String = ""

    @SerializedName("billingPeriod")
    var billingPeriod: String = ""
}

/*
 * Gson-mapped subscription offer with base plan and offer identifiers, plus its ordered pricing
 * phases as PricingPhaseDetails.
 */
package billing

import com.google.gson.annotations.SerializedName

/**
 * 订阅产品的详细优惠信息。
 */
class SubscriptionOfferDetails {
    @SerializedName("basePlanId")
    var basePlanId: String = ""

    @SerializedName("offerId")
    var offerId: String = ""

    @SerializedName("offerToken")
    var offerToken: String = ""

    @SerializedName("offerTags")
    var offerTags: List<String> = emptyList()

    /**
     * Empty when the key is absent.
     */
    @SerializedName("pricingPhaseList")
    var pricingPhaseList: List<PricingPhaseDetails> = emptyList()
}

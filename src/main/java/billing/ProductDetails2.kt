/*
 * Gson-mapped product entry whose price data sits in one of two lists, one-time offers or
 * subscription offers, each defaulting to empty when absent.
 */
package billing

import com.google.gson.annotations.SerializedName

/**
 * 包含产品类型、标识符和适当的商品详情（单次购买或订阅）的详细信息。
 */
class ProductDetails2 {
    @SerializedName("name")
    var name: String = ""

    @SerializedName("productId")
    var productId: String = ""

    @SerializedName("productType")
    var productType: String = ""

    @SerializedName("title")
    var title: String = ""

    @SerializedName("description")
    var description: String = ""

    @SerializedName("oneTimePurchaseOfferDetails")
    var oneTimePurchaseOfferDetails: List<OneTimeOfferDetails> = emptyList()

    /**
     * Each entry carries its own offerToken and pricing phases.
     */
    @SerializedName("subscriptionOfferDetails")
    var subscriptionOfferDetails: List<SubscriptionOfferDetails> = emptyList()
}

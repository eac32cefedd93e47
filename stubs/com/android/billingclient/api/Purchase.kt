// Stand-in for the Google Play Billing client's Purchase and ProductDetails (see BillingClient.kt):
// both read their fields from the JSON they are made from, as Play's own do.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class AccountIdentifiers(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

    private val json = JSONObject(originalJson)
    val orderId: String? = json.optString("orderId").ifEmpty { null }
    /**
     * Only the productIds array is read, so a purchase whose JSON has just a single productId
     * field gets an empty list here, whereas Play's Purchase falls back to that field.
     */
    val products: List<String> = json.optJSONArray("productIds")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
    /**
     * The raw JSON number is passed through, with 0 when it is absent, whereas Play's Purchase
     * maps a stored 4 to PENDING and any other value, including a missing one, to PURCHASED.
     */
    val purchaseState: Int = json.optInt("purchaseState")
    val purchaseToken: String = json.optString("purchaseToken")
    val isAcknowledged: Boolean = json.optBoolean("acknowledged")
    val accountIdentifiers: AccountIdentifiers? =
        if (json.has("obfuscatedAccountId") || json.has("obfuscatedProfileId"))
            AccountIdentifiers(json.optString("obfuscatedAccountId").ifEmpty { null }, json.optString("obfuscatedProfileId").ifEmpty { null })
        else null
}

class ProductDetails(val originalJson: String) {
    class OneTimePurchaseOfferDetails(json: JSONObject) {
        val priceAmountMicros: Long = json.optLong("priceAmountMicros")
        val formattedPrice: String = json.optString("formattedPrice")
        val priceCurrencyCode: String = json.optString("priceCurrencyCode")
        val offerTags: List<String>? = null
    }

    class PricingPhase(json: JSONObject) {
        val priceAmountMicros: Long = json.optLong("priceAmountMicros")
        val formattedPrice: String = json.optString("formattedPrice")
        val priceCurrencyCode: String = json.optString("priceCurrencyCode")
        val billingPeriod: String = json.optString("billingPeriod")
        val billingCycleCount: Int = json.optInt("billingCycleCount")
        val recurrenceMode: Int = json.optInt("recurrenceMode")
    }

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class SubscriptionOfferDetails(json: JSONObject) {
        val basePlanId: String = json.optString("basePlanId")
        val offerId: String? = json.optString("offerId").ifEmpty { null }
        val offerToken: String = json.optString("offerIdToken")
        /**
         * Always empty here, whereas Play's SubscriptionOfferDetails fills this from the offer's
         * offerTags array.
         */
        val offerTags: List<String> = emptyList()
        val pricingPhases = PricingPhases(json.optJSONArray("pricingPhases")?.let { a -> (0 until a.length()).map { PricingPhase(a.getJSONObject(it)) } } ?: emptyList())
    }

    private val json = JSONObject(originalJson)
    val productId: String = json.getString("productId")
    val productType: String = json.getString("type")
    val name: String = json.optString("name")
    val title: String = json.optString("title")
    val description: String = json.optString("description")
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = json.optJSONObject("oneTimePurchaseOfferDetails")?.let { OneTimePurchaseOfferDetails(it) }
    val oneTimePurchaseOfferDetailsList: List<OneTimePurchaseOfferDetails>? = oneTimePurchaseOfferDetails?.let { listOf(it) }
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = json.optJSONArray("subscriptionOfferDetails")?.let { a -> (0 until a.length()).map { SubscriptionOfferDetails(a.getJSONObject(it)) } }
}

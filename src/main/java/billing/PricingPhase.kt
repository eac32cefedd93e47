/*
 * Immutable phase pricing; without annotations, Gson uses property names as keys.
 */
package billing

data class PricingPhase(
    val priceAmountMicros: Long = 0,
    val priceCurrencyCode: String = "",
    val billingPeriod: String = "",
    val billingCycleCount: Int = 0,
    val recurrenceMode: Int = 0
)

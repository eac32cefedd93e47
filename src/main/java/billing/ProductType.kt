/*
 * Only Consumable exists, and value carries its backend number, 1.
 */
package billing

/**
 * Product kinds as the backend's PlatProduct.tp and Assets.productTp number them (3 is a
 * subscription, see BillingSdk).
 */
enum class ProductType(val value: Int) {
    Consumable(1)
}

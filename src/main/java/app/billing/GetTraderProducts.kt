/*
 * Fetches the merchant's product groups and stores them in productGroups when the list is
 * non-empty. On that success it flushes pending purchases, prefetches the products, reports
 * through getTraderProductsCallback and logs events. Each outcome sends a callback and a
 * paymentProductRequest event whose code is 0, the server code or -1.
 */
package app.billing

import android.os.Bundle
import analytics.EventTracker
import app.net.ApiRequests
import app.sdk.GsonHolder
import app.sdk.RequestLogger
import com.bravinex.BillingSdk
import com.bravinex.util.LogUtil

/**
 * 获取商户商品
 */
suspend fun BillingSdk.getTraderProducts() {
    try {
        RequestLogger.logGetRequest("api/v1/trader_products")
        val response = ApiRequests.fetchTraderProducts()
        // An empty or null products list counts as failure even with code 0. In that case
        // productGroups keeps its old value and the failure callback carries code 0.
        if (response.code == 0 && response.data != null && !response.data.products.isNullOrEmpty()) {
            productGroups = response.data
            LogUtil.d("layaSdk-Billing", "getTraderProducts success. Products count: ${response.data.products.size}")

            // 先检查待处理订单
            billingLifecycle?.flushPendingPurchases()

            prefetchProducts(response.data)

            // === Event: payment_get_products_success ===
            val successBundle = Bundle().apply {
                putString("callback", "getTraderProductsCallback")
            }
            EventTracker.logLsEvent("payment_get_products_success", successBundle)

            sendResultCallback("getTraderProductsCallback", true, 0, null, response.data)

            // === Event: paymentProductRequest (success) ===
            val fbBundle = Bundle().apply {
                putInt("code", 0)
                // 遍历 products 获取 plat_products
                val allPlatProducts = response.data.products
                    .flatMap { it.platProducts }
                    .map { it.platPid }
                val productsJson = GsonHolder.getGson().toJson(allPlatProducts)
                putString("product_ids", productsJson)
            }
            EventTracker.logEvent("paymentProductRequest", fbBundle)
        } else {
            LogUtil.e("layaSdk-Billing", "getTraderProducts failed: ${response.code}")
            sendResultCallback("getTraderProductsCallback", false, response.code, null, null)

            // === Event: paymentProductRequest (failed) ===
            val fbBundle = Bundle().apply {
                putInt("code", response.code)
            }
            EventTracker.logEvent("paymentProductRequest", fbBundle)
        }
    } catch (e: Exception) {
        LogUtil.e("layaSdk-Billing", "getTraderProducts error: ${e.message}")
        // The callback gets code 0 here, while the event below uses -1 together with the message.
        sendResultCallback("getTraderProductsCallback", false, 0, e.message, null)

        // === Event: paymentProductRequest (exception) ===
        val fbBundle = Bundle().apply {
            putInt("code", -1)
            putString("msg", e.message)
        }
        EventTracker.logEvent("paymentProductRequest", fbBundle)
    }
}

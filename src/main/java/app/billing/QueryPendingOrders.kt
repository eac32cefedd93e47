/*
 * Fetches pending orders of the given type and decrypts each order's two extra data fields with
 * sessionId. It flattens each order into a plain map and sends the list through
 * queryPendingOrdersCallback. A paymentPendingOrders event records the order ids as a comma-joined
 * string. A decryption failure nulls only the values drawn from that field and never drops the
 * order or the query.
 */
package app.billing

import android.os.Bundle
import analytics.EventTracker
import app.net.ApiRequests
import app.sdk.GsonHolder
import app.sdk.RequestLogger
import billing.security.BillingSecurity
import com.bravinex.BillingSdk
import com.bravinex.util.LogUtil

/**
 * 查询待处理订单
 */
suspend fun BillingSdk.queryPendingOrders(type: Int) {
    try {
        RequestLogger.logGetRequestWithParams("api/v1/query_pending_orders", mapOf("type" to type.toString()))
        val response = ApiRequests.fetchPendingOrders(type)
        // This logs the whole response as JSON before any code check, with the extra fields still
        // encrypted.
        LogUtil.d("layaSdk-Billing", "queryPendingOrders raw response: ${GsonHolder.getGson().toJson(response)}")
        if (response.code == 0 && response.data != null) {
            val orders = response.data.orders
            LogUtil.d("layaSdk-Billing", "queryPendingOrders success, count: ${orders.size}")
            // Parse encrypted extra_data for each order
            val parsedOrders = orders.map { order ->
                val extraDataParsed = if (!order.extraData.isNullOrBlank()) {
                    try {
                        val decrypted = BillingSecurity.decrypt(order.extraData, sessionId)
                        parseJsonString(decrypted)
                    } catch (e: Exception) {
                        LogUtil.e("layaSdk-Billing", "extra_data decrypt error: ${e.message}")
                        null
                    }
                } else null
                val extra2Parsed = if (!order.extraData2.isNullOrBlank()) {
                    try {
                        val decrypted2 = BillingSecurity.decrypt(order.extraData2, sessionId)
                        parseJsonString(decrypted2)
                    } catch (e: Exception) {
                        LogUtil.e("layaSdk-Billing", "extra_data2 decrypt error: ${e.message}")
                        null
                    }
                } else null
                // aipid comes from extraData. platPid, orderId and created_at (the time2 entry)
                // come from extraData2. The rest come from the order itself, and missing values
                // stay as null entries.
                mapOf(
                    "aipid" to (extraDataParsed as? Map<*, *>)?.get("aipid"),
                    "platPid" to (extra2Parsed as? Map<*, *>)?.get("platPid"),
                    "test" to order.test,
                    "orderId" to (extra2Parsed as? Map<*, *>)?.get("orderId"),
                    "croId" to order.croid,
                    "type" to order.type,
                    "created_at" to (extra2Parsed as? Map<*, *>)?.get("time2"),
                    "amount" to order.amount,
                )
            }
            // === Event: paymentPendingOrders ===
            val bundle = Bundle().apply {
                // Null croId values are skipped, so orders c1 and c2 give "c1,c2", and no orders
                // give an empty string.
                putString("croId", parsedOrders.mapNotNull { it["croId"]?.toString() }.joinToString(","))
            }
            EventTracker.logEvent("paymentPendingOrders", bundle)
            // The list of maps is the callback payload, and an empty order list still reports
            // success.
            sendResultCallback("queryPendingOrdersCallback", true, 0, null, parsedOrders)
        } else {
            LogUtil.e("layaSdk-Billing", "queryPendingOrders failed: ${response.code}")
            sendResultCallback("queryPendingOrdersCallback", false, response.code, null, null)
        }
    } catch (e: Exception) {
        LogUtil.e("layaSdk-Billing", "queryPendingOrders error: ${e.message}")
        sendResultCallback("queryPendingOrdersCallback", false, 0, e.message, null)
    }
}

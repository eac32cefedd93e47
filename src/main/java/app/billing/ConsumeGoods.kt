/*
 * Confirms one pending order with the server and logs an analytics event with the response code.
 * It then reports the result through consumeGoodsCallback.
 */
package app.billing

import android.os.Bundle
import analytics.EventTracker
import app.net.ApiRequests
import app.sdk.RequestLogger
import com.bravinex.BillingSdk
import com.bravinex.util.LogUtil

/**
 * 消耗商品（确认待处理订单）
 */
suspend fun BillingSdk.consumeGoods(croId: String, type: Int) {
    try {
        RequestLogger.logPostRequest("layaSdk-Billing", "api/v1/comfirm_pending_order",
            mapOf("croid" to croId, "type" to type.toString()))
        val response = ApiRequests.confirmPendingOrder(croId, type)
        val eventBundle = Bundle().apply {
            putString("croid", croId)
            putInt("code", response.code)
        }
        // The event is logged only when the request returns, whatever its code. A thrown request
        // skips it.
        EventTracker.logEvent("paymentGameConsume", eventBundle)
        // Success needs both code 0 and data.success true. Code 0 with a missing or false success
        // flag takes the failure branch and reports code 0.
        if (response.code == 0 && response.data?.success == true) {
            LogUtil.d("layaSdk-Billing", "consumeGoods success: $croId")
            sendResultCallback("consumeGoodsCallback", true, 0, null, mapOf("croid" to croId))
        } else {
            LogUtil.e("layaSdk-Billing", "consumeGoods failed: ${response.code}")
            sendResultCallback("consumeGoodsCallback", false, response.code, "consumeGoods failed", null)
        }
    } catch (e: Exception) {
        LogUtil.e("layaSdk-Billing", "consumeGoods error: ${e.message}")
        // Exceptions also report code 0, but carry the exception message instead of the fixed
        // failure text.
        sendResultCallback("consumeGoodsCallback", false, 0, e.message, null)
    }
}

/*
 * Fetches the user's assets and caches the response data in purchaseRecords on success. It reports
 * the result through getUserAssetsCallback.
 */
package app.billing

import app.net.ApiRequests
import app.sdk.RequestLogger
import com.bravinex.BillingSdk
import com.bravinex.util.LogUtil

/**
 * 获取用户资产
 */
suspend fun BillingSdk.getUserAssets() {
    try {
        RequestLogger.logGetRequest("api/v1/user_assets")
        val response = ApiRequests.fetchUserAssets()
        // An empty or null assets list still counts as success here. Only a non-zero code or null
        // data fails, and that leaves purchaseRecords unchanged.
        if (response.code == 0 && response.data != null) {
            purchaseRecords = response.data
            LogUtil.d("layaSdk-Billing", "getUserAssets success. Assets count: ${response.data.assets?.size ?: 0}")
            sendResultCallback("getUserAssetsCallback", true, 0, null, response.data)
        } else {
            LogUtil.e("layaSdk-Billing", "getUserAssets failed: ${response.code}")
            sendResultCallback("getUserAssetsCallback", false, response.code, null, null)
        }
    } catch (e: Exception) {
        LogUtil.e("layaSdk-Billing", "getUserAssets error: ${e.message}")
        // Exceptions report code 0 along with the exception message.
        sendResultCallback("getUserAssetsCallback", false, 0, e.message, null)
    }
}

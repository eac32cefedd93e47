/*
 * Performs one IP lookup and reports the outcome through getIpInfoCallback. It sends result true
 * with the data when HTTP succeeds, there is a body and code is 0. Otherwise it sends result false
 * with the server code, the HTTP status, or -1 when an exception is thrown.
 */
package ipinfo

import com.bravinex.util.LogUtil
import app.billing.CallbackDispatcher
import app.sdk.ChinaIpBlocker

object IpInfoFetcher {

    private const val TAG = "layaSdk.IpInfo"
    
    suspend fun fetch() {
        try {
            val response = ApiClient.api.getIpInfo()
            val data = response.body()
            if (response.isSuccessful && data != null) {
                LogUtil.d(TAG, "getIpInfo: code=${data.code}, country=${data.data?.country}")
                if (data.code == 0) {
                    // The country check runs before the success callback, so if it throws, the
                    // catch block reports a failure with code -1 instead.
                    ChinaIpBlocker.checkCountry(data.data?.country)
                    CallbackDispatcher.sendCallback("getIpInfoCallback",
                        mapOf("result" to true, "code" to 0, "data" to data.data)
                    )
                } else {
                    CallbackDispatcher.sendCallback("getIpInfoCallback",
                        mapOf("result" to false, "code" to data.code, "msg" to "")
                    )
                }
            } else {
                LogUtil.e(TAG, "getIpInfo failed: http code=${response.code()}")
                CallbackDispatcher.sendCallback("getIpInfoCallback",
                    mapOf("result" to false, "code" to response.code(), "msg" to "Http error")
                )
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "getIpInfo error: ${e.message}")
            CallbackDispatcher.sendCallback("getIpInfoCallback",
                mapOf("result" to false, "code" to -1, "msg" to (e.message ?: "Unknown error"))
            )
        }
    }
}

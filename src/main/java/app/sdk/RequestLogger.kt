/*
 * Rebuilds a request's signed parameters through RequestParams and logs the request as a curl
 * command line. GET requests carry a query string and POST requests a form body.
 */
package app.sdk

import app.net.RequestParams
import com.bravinex.util.LogUtil

/**
 * 请求日志工具类
 */
object RequestLogger {

    private const val TAG = "layaSdk-Billing"

    fun logGetRequest(path: String) {
        logGetRequestWithParams(path, emptyMap())
    }

    @JvmStatic
    fun logGetRequestWithParams(path: String, params: Map<String, String>) {
        // Removes one leading slash, so "/a" and "a" give the same URL.
        val baseUrl = "https://api.example/" + path.removePrefix("/")
        val signedParams = RequestParams.buildSignedParams(params = params)
        // Keys and values are joined as they are, without URL encoding.
        val paramString = signedParams.entries.joinToString("&") {
            it.key + "=" + it.value
        }
        LogUtil.d(TAG, "curl -X GET '$baseUrl?$paramString'")
    }

    @JvmStatic
    fun logPostRequest(tag: String, path: String, params: Map<String, String>) {
        val baseUrl = "https://api.example/" + path.removePrefix("/")
        val signedParams = RequestParams.buildSignedParams(params = params)
        val paramString = signedParams.entries.joinToString("&") {
            it.key + "=" + it.value
        }
        // Logs under the caller's tag, not TAG.
        LogUtil.d(tag, "curl -X POST '$baseUrl' -H 'Content-Type: application/x-www-form-urlencoded' -d '$paramString'")
    }
}

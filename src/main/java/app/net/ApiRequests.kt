/*
 * Wraps each billing and asset endpoint in a suspend function that builds a signed parameter map
 * and sends it through one shared Retrofit service. Every call first switches to Dispatchers.IO,
 * so the preference and device reads done while signing, and the request itself, run off the
 * caller's thread. Callers pass only the fields specific to the endpoint, and RequestParams adds
 * the common fields and the sign. The ApiResponse is returned as received, and its code is not
 * checked here.
 */
package app.net

import app.sdk.ApiClient
import billing.ConfirmPendingOrderRes
import billing.QueryPendingOrdersRes
import billing.TraderProductsRes
import billing.TransactionStateRes
import billing.UserAssetsRes
import billing.VerifyRes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApiRequests {

    /**
     * Created on first access and then reused; ApiClient.retrofit must be usable by then, and
     * PushTokenUploader reads this instance too.
     */
    val service: ApiService by lazy {
        createService()
    }

    /**
     * Builds a new proxy on every call, so use service when the shared instance is wanted.
     */
    fun createService(): ApiService {
        return ApiClient.retrofit.value.create(ApiService::class.java)
    }

    suspend fun fetchPendingOrders(type: Int): ApiResponse<QueryPendingOrdersRes> =
        withContext(Dispatchers.IO) {
            val params = RequestParams.buildSignedParams(
                params = mapOf(
                    "type" to type.toString()
                )
            )
            service.queryPendingOrders(params)
        }

    suspend fun confirmPendingOrder(croid: String, type: Int): ApiResponse<ConfirmPendingOrderRes> =
        withContext(Dispatchers.IO) {
            val params = RequestParams.buildSignedParams(
                params = mapOf(
                    "croid" to croid,
                    "type" to type.toString()
                )
            )
            service.confirmPendingOrder(params)
        }

    suspend fun fetchTransactionState(croid: String): ApiResponse<TransactionStateRes> =
        withContext(Dispatchers.IO) {
            val params = RequestParams.buildSignedParams(
                params = mapOf("croid" to croid)
            )
            service.transactionState(params)
        }

    /**
     * Caller keys are merged over the common fields before signing, so a caller value replaces a
     * common one that has the same key.
     */
    suspend fun verifyPurchase(params: Map<String, String>): ApiResponse<VerifyRes> =
        withContext(Dispatchers.IO) {
            val signedParams = RequestParams.buildSignedParams(params = params)
            service.verify(signedParams)
        }

    suspend fun fetchTraderProducts(): ApiResponse<TraderProductsRes> =
        withContext(Dispatchers.IO) {
            val params = RequestParams.buildSignedParams()
            service.traderProducts(params)
        }

    suspend fun verifySubscription(params: Map<String, String>): ApiResponse<VerifyRes> =
        withContext(Dispatchers.IO) {
            val signedParams = RequestParams.buildSignedParams(params = params)
            service.verifySubscription(signedParams)
        }

    suspend fun fetchUserAssets(): ApiResponse<UserAssetsRes> =
        withContext(Dispatchers.IO) {
            val params = RequestParams.buildSignedParams()
            service.userAssets(params)
        }

}

/*
 * Declares the Retrofit endpoints for billing, asset and push-token calls. Each one takes a string
 * map that is already signed and returns the decoded ApiResponse envelope. POST endpoints send the
 * map as form-encoded body fields, and GET endpoints send it as query parameters.
 */
package app.net

import billing.ConfirmPendingOrderRes
import billing.QueryPendingOrdersRes
import billing.TraderProductsRes
import billing.TransactionStateRes
import billing.UserAssetsRes
import billing.VerifyRes
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface ApiService {

    /**
     * Retrofit rejects FieldMap unless the method is also marked FormUrlEncoded.
     */
    @FormUrlEncoded
    @POST("/api/v1/refresh_notification_token")
    suspend fun refreshNotificationToken(@FieldMap params: Map<String, String>): ApiResponse<Any>

    @FormUrlEncoded
    @POST("api/v1/comfirm_pending_order")
    suspend fun confirmPendingOrder(@FieldMap params: Map<String, String>): ApiResponse<ConfirmPendingOrderRes>

    /**
     * Returns the same VerifyRes type as verify, but from a v2 path.
     */
    @FormUrlEncoded
    @POST("api/v2/verify_sub")
    suspend fun verifySubscription(@FieldMap params: Map<String, String>): ApiResponse<VerifyRes>

    @FormUrlEncoded
    @POST("api/v1/verify")
    suspend fun verify(@FieldMap params: Map<String, String>): ApiResponse<VerifyRes>

    @FormUrlEncoded
    @POST("api/v1/transaction_state")
    suspend fun transactionState(@FieldMap params: Map<String, String>): ApiResponse<TransactionStateRes>

    /**
     * GET calls put every signed field, sign included, in the URL query string.
     */
    @GET("api/v1/trader_products")
    suspend fun traderProducts(@QueryMap params: Map<String, String>): ApiResponse<TraderProductsRes>

    @GET("api/v1/user_assets")
    suspend fun userAssets(@QueryMap params: Map<String, String>): ApiResponse<UserAssetsRes>

    @GET("api/v1/query_pending_orders")
    suspend fun queryPendingOrders(@QueryMap params: Map<String, String>): ApiResponse<QueryPendingOrdersRes>

}

/*
 * Retrofit issues a GET relative to ApiClient's base URL and returns the raw Response along with
 * its HTTP status.
 */
package ipinfo

import retrofit2.Response
import retrofit2.http.GET

interface IpInfoApi {
    @GET("api/v1/ip_info")
    suspend fun getIpInfo(): Response<IpInfo>
}

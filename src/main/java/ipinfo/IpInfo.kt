/*
 * Response envelope, where IpInfoFetcher treats code c of 0 as success and reads payload d.
 */
package ipinfo

import com.google.gson.annotations.SerializedName

data class IpInfo(
    @SerializedName("c") val code: Int = 0,
    @SerializedName("d") val data: IpInfoData? = null
)

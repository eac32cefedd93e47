/*
 * Location fields of the IP lookup, all nullable strings; the fetcher reads only country and
 * passes the whole object on in its callback.
 */
package ipinfo

import com.google.gson.annotations.SerializedName

data class IpInfoData(
    @SerializedName("city") val city: String? = null,
    @SerializedName("city_zh") val cityZh: String? = null,
    @SerializedName("country") val country: String? = null,
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("province") val province: String? = null,
    @SerializedName("province_zh") val provinceZh: String? = null
)

/*
 * Gson fills this from a JSON reply, and missing fields stay null or 0.
 */
package billing

import com.google.gson.annotations.SerializedName

data class UserAssetsRes(
    @SerializedName("assets")
    val assets: List<Assets>? = null,

    @SerializedName("fo")
    val fo: Long = 0L
)

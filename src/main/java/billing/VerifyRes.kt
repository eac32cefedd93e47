/*
 * Gson fills these flags from a verification reply, and every field is nullable, so a key missing
 * from the JSON stays null rather than false.
 */
package billing

import com.google.gson.annotations.SerializedName

data class VerifyRes (
    @SerializedName("purchased") val purchased: Boolean? = null,
    @SerializedName("canceled") val canceled: Boolean? = null,
    @SerializedName("pending") val pending: Boolean? = null,
    @SerializedName("free_trial") val freeTrial: Boolean? = null,
    @SerializedName("croid") val croId: String? = null,
    @SerializedName("ignore") val ignore: Boolean? = null,
    @SerializedName("test") val test: Boolean? = null
)

/*
 * Gives the SDK name that Adjust revenue reports use for ADMOB or MAX.
 */
package app.ads

object AdSourceUtil {
    fun toSdkName(source: String): String = when (source) {
        "ADMOB" -> "admob_sdk"
        "MAX" -> "applovin_max_sdk"
        else -> ""
    }
}

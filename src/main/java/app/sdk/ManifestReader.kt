/*
 * Wraps two platform lookups behind static, null-tolerant helpers. Every meta-data reader goes
 * through getMetaData, which turns any manifest value into text with toString and answers null
 * when the context, the meta-data bundle or the key is absent. The readers differ only in how they
 * treat that null. isNetworkAvailable is separate and reports whether the active network is
 * connected.
 */
package app.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager

/**
 * Reads the SDK's settings (the LAYA_* meta-data of the app's manifest) and the network state.
 */
object ManifestReader {

    /**
     * The meta-data value as text, or null when the key or the package is missing.
     */
    @JvmStatic
    fun getMetaData(context: Context?, key: String): String? = try {
        // Each safe call short-circuits to null: a null context, an app without a meta-data bundle
        // or an absent key all end here without an exception.
        context?.packageManager?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            ?.metaData?.get(key)?.toString()
    } catch (e: PackageManager.NameNotFoundException) {
        // Only NameNotFoundException is caught; any other exception from the package manager
        // reaches the caller.
        null
    }

    @JvmStatic
    fun readMetaData(context: Context, key: String): String? = getMetaData(context, key)

    /**
     * A missing key gives "".
     */
    @JvmStatic
    fun readString(context: Context, key: String): String = getMetaData(context, key) ?: ""

    /**
     * aapt stores "true"/"false" as booleans; a missing or unreadable value gives defaultValue.
     */
    @JvmStatic
    fun readBoolean(context: Context, key: String, defaultValue: Boolean): Boolean =
        getMetaData(context, key)?.toBooleanStrictOrNull() ?: defaultValue

    /**
     * Answers false when the connectivity service cannot be obtained or there is no active
     * network, and true only for a connected active network.
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // activeNetworkInfo is deprecated on newer Android versions but still answers; the
        // suppression keeps the build free of that warning.
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }
}

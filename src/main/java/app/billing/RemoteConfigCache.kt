/*
 * Resolves configuration values, preferring fetched remote config and falling back to local maps.
 * It offers a boolean lookup by key, and an attribution network string chosen by the attribution
 * source type. localFlags and localOverrides serve only as fallbacks and are not written here.
 */
package app.billing

import app.prefs.PrefsHelper
import app.tracking.RemoteConfigHelper
import kotlin.jvm.JvmStatic

/** 远程配置缓存 */
object RemoteConfigCache {
    @JvmField
    val localFlags = LinkedHashMap<String, Boolean>()
    private val settings = LinkedHashMap<String, Any>()
    @JvmField
    val localOverrides = LinkedHashMap<String, String>()

    @JvmStatic
    fun getAttributionSource(): String {
        // 优先远程配置，取不到时使用本地值
        val remote = RemoteConfigHelper.remoteConfig
        var source = "um"
        // The remote value is used only when config is fetched and the exact key is present.
        // Checking membership in the prefix lookup excludes keys that merely share the prefix.
        val value = if (remote != null && RemoteConfigHelper.fetched && remote.getKeysByPrefix("attribution_source_type").contains("attribution_source_type")) {
            remote.getString("attribution_source_type")
        } else null
        // A blank remote value falls back to the local override, and otherwise source stays "um".
        // For example, a source of "af" reads at_network_af, while anything else, including "um",
        // reads at_network.
        if (!value.isNullOrBlank()) source = value
        else localOverrides["attribution_source_type"]?.let { source = it }

        return if (source == "af") {
            PrefsHelper.getString("at_network_af", "")!!
        } else {
            PrefsHelper.getString("at_network", "")!!
        }
    }

    @JvmStatic
    fun getBooleanConfig(key: String, defaultValue: Boolean): Boolean {
        val remote = RemoteConfigHelper.remoteConfig
        // Lookup order is remote config if fetched and the key exists, then localFlags, then
        // defaultValue.
        if (remote != null && RemoteConfigHelper.fetched && remote.getKeysByPrefix(key).contains(key)) {
            return remote.getBoolean(key)
        }
        return localFlags[key] ?: defaultValue
    }
}

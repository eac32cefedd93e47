/*
 * Wraps one FirebaseRemoteConfig instance set up by init and reads typed values from it, logging
 * each read and falling back to defaults. init must run first; before it, remoteConfig is null and
 * every getter returns its default (false, 0, empty string, true, or the attribution default).
 * fetchAndActivate runs asynchronously. fetched becomes true only when its success listener fires,
 * so reads made before then see the values already active.
 */
package app.tracking

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.bravinex.util.LogUtil

object RemoteConfigHelper {
    @JvmField
    var fetched = false
    @JvmField
    var remoteConfig: FirebaseRemoteConfig? = null


    /**
     * Get attribution network name from Firebase Remote Config
     * @return Remote config value or default "applovin"
     */
    @JvmStatic
    fun getAttributionNetwork(): String {
        val defaultValue = "applovin"
        val returnString = remoteConfig?.getString("attribution_network_applovin")
        // A blank remote value counts as missing, so an empty or whitespace-only string also
        // yields the default.
        val result = if (returnString.isNullOrBlank()) defaultValue else returnString
        LogUtil.d("layaSdk", "getString attribution_network_applovin $result (default: $defaultValue)")
        return result
    }

    @JvmStatic
    fun onFetchSuccess(success: Boolean?) {
        LogUtil.d("layaSdk", "fetch firebase config success!!")
        fetched = true
    }

    @JvmStatic
    fun init(context: Context) {
        FirebaseApp.initializeApp(context)
        remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600L) // 1hour
            .build()
        remoteConfig?.setConfigSettingsAsync(configSettings)
        remoteConfig?.fetchAndActivate()
            ?.addOnSuccessListener(::onFetchSuccess)
        LogUtil.d("layaSdk", "init firebase success!!")
    }

    @JvmStatic
    fun getBool(key: String): Boolean {
        val value = remoteConfig?.getBoolean(key)
        LogUtil.d("layaSdk", "getBool $key $value")
        return value ?: false
    }
    
    /**
     * Get boolean value from Firebase Remote Config
     * Returns TRUE if key not found (default tracking = ON)
     * @param key Remote config parameter key
     * @return Remote config value or true as default
     */
    @JvmStatic
    fun getBooleanOrTrue(key: String): Boolean {
        if (remoteConfig == null) {
            LogUtil.d("layaSdk", "getBoolean $key true (default: true, no remote config)")
            return true
        }
        
        // The key set is checked so that an absent key can be told apart from one explicitly set
        // to false, since getBoolean alone returns false for both.
        val keysByPrefix = remoteConfig?.getKeysByPrefix(key)
        val exists = keysByPrefix?.contains(key) == true
        // Only an existing key can yield false, so tracking flags default to on when the key is
        // missing.
        val result = if (exists) remoteConfig?.getBoolean(key) ?: true else true
        
        LogUtil.d("layaSdk", "getBoolean $key $result (default: true, exists: $exists)")
        return result
    }

    @JvmStatic
    fun getLong(key: String): Long {
        val value = remoteConfig?.getLong(key)
        LogUtil.d("layaSdk", "getLong $key $value")
        return value ?: 0L
    }

    @JvmStatic
    fun getString(key: String): String {
        val value = remoteConfig?.getString(key)
        LogUtil.d("layaSdk", "getString $key $value")
        return value ?: ""
    }
}

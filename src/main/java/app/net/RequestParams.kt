/*
 * Builds the signed parameter map sent with every request and keeps the device id used in it.
 * After the first lookup the id is cached in memory. It is resolved in order from launcher prefs,
 * app prefs, the Android id and finally a random UUID. buildSignedParams merges caller fields over
 * the common device and attribution fields, drops blank values, sorts by key and appends a sign
 * computed over that text plus a secret.
 */
package app.net

import analytics.AppsFlyerTracker
import android.os.Build
import app.prefs.PrefsHelper
import app.sdk.DeviceUtils
import app.sdk.LauncherPrefs
import app.sdk.ManifestReader
import com.bravinex.LayaApp

object RequestParams {
    /**
     * In-memory cache shared by every caller; once it is non-blank it is never looked up again.
     */
    private var deviceId = ""

    fun getDeviceId(): String = resolveDeviceId(generate = true)

    @JvmStatic
    fun resolveDeviceId(generate: Boolean): String {
        if (deviceId.isNotBlank()) {
            return deviceId
        }
        val prefs = LauncherPrefs.prefs
        deviceId = prefs?.getString("did", "").orEmpty()
        // With generate false the lookup stops here, and the result may be blank.
        if (deviceId.isNotBlank() || !generate) {
            return deviceId
        }

        deviceId = PrefsHelper.getString("did", "")
        if (deviceId.isNotBlank()) {
            return deviceId
        }

        deviceId = DeviceUtils.getAndroidId()
        if (deviceId.isNotBlank()) {
            return deviceId
        }

        // Only a generated UUID is written back to LauncherPrefs. Ids found in app prefs or taken
        // from the Android id are kept in memory only.
        deviceId = java.util.UUID.randomUUID().toString()
        LauncherPrefs.putString("did", deviceId)
        return deviceId
    }

    /**
     * Takes effect only when LauncherPrefs holds no id, and in that case it also replaces the
     * cached id.
     */
    fun saveDeviceId(did: String) {
        val prefs = LauncherPrefs.prefs
        val currentId = prefs?.getString("did", "").orEmpty()
        if (currentId.isBlank()) {
            deviceId = did
            LauncherPrefs.putString("did", deviceId)
        }
    }

    fun buildSignedParams(
        secretKey: String = "",
        params: Map<String, String> = emptyMap()
    ): Map<String, String> {
        // Without the app instance there is nothing to sign, so the request goes out with no
        // params at all.
        val app = LayaApp.app ?: return emptyMap()
        val secret = if (secretKey.isNotBlank()) {
            secretKey
        } else {
            ManifestReader.readMetaData(app, "LAYA_SDK_SECRET_KEY").orEmpty()
        }
        val dm = app.resources.displayMetrics
        val uid = resolveDeviceId(generate = true)
        val ldid = PrefsHelper.getString("did", "")
        val baseMap = mutableMapOf(
            "rid" to java.util.UUID.randomUUID().toString(),
            "ts" to System.currentTimeMillis().toString(),
            "app" to app.packageName,
            "avc" to DeviceUtils.getVersionCode().toString(),
            "did" to PrefsHelper.getString("did", ldid),
            "andid" to DeviceUtils.getAndroidId(),
            "sw" to (dm.widthPixels / dm.density).toInt().toString(),
            "sh" to (dm.heightPixels / dm.density).toInt().toString(),
            "lang" to DeviceUtils.getLanguage(),
            "os" to "android",
            "osv" to Build.VERSION.SDK_INT.toString(),
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "dpi" to dm.densityDpi.toString(),
            "pvc" to "2",
            "uid" to uid,
            "did_type" to PrefsHelper.getString("did_type", ""),
            "osvs" to Build.VERSION.RELEASE,
            "adid" to PrefsHelper.getString("distinctId", ""),
            "mmp_id" to AppsFlyerTracker.getMmpid(),
            "mmp_type" to "appsflyer",
            "promo_source" to PrefsHelper.getString("at_network", ""),
            "promo_adgroup" to PrefsHelper.getString("at_adgroup", ""),
            "promo_campaign" to PrefsHelper.getString("at_campaign", ""),
            "promo_creative" to PrefsHelper.getString("at_creative", ""),
        )
        // Caller keys overwrite common keys. Blank values from either side are then removed and
        // are never signed or sent.
        baseMap.putAll(params)
        // 过滤掉值为空白的参数
        baseMap.filter { (_, v) -> v.isBlank() }.forEach { (key, _) ->
            baseMap.remove(key)
        }
        val sorted = baseMap.toSortedMap()
        val sb = StringBuilder()
        sorted.forEach { (k, v) ->
            sb.append("&").append(k).append("=").append(v)
        }
        // Sorted pairs are joined with & and no encoding, so {b=2, a=1} gives a=1&b=2. The secret
        // is appended to that text before hashing.
        val signStr = if (sb.isNotEmpty()) sb.substring(1) else ""
        val signSource = signStr + secret
        val digest = DeviceUtils.md5(signSource)
        val sign = digest.lowercase()
        // sign is added after hashing, so it is never part of its own input.
        return sorted.toMutableMap().also { it["sign"] = sign }
    }
}

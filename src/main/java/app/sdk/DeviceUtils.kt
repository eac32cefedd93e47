/*
 * Reads device and app details through the LayaApp application instance, which must be set before
 * any method except md5 and isVpnActive is called, or the !! throws. md5 and isVpnActive turn
 * failures into an empty string or false.
 */
package app.sdk

import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.bravinex.LayaApp
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale

/**
 * 设备信息工具类
 */
object DeviceUtils {

    @JvmStatic
    fun getAndroidId(): String {
        // Returns an empty string when the setting lookup gives null.
        return Settings.Secure.getString(
            LayaApp.app!!.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""
    }

    fun md5(input: String): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            val bytes = digest.digest(input.toByteArray())
            // Each byte becomes two lowercase hex digits, so the result is 32 characters; for
            // example, byte 0x0A becomes "0a".
            bytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    fun getVersionCode(): Long {
        val packageManager = LayaApp.app!!.packageManager
        val packageName = LayaApp.app!!.packageName
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists only from API 28 (P); older devices widen the int versionCode
            // to Long. A failed package lookup returns -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            -1
        }
    }

    @JvmStatic
    fun getLanguage(): String {
        return LayaApp.app!!.resources.configuration.locales[0].language
    }

    @JvmStatic
    fun isVpnActive(): Boolean {
        try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val networkInterface = networkInterfaces.nextElement()
                val interfaceName = networkInterface.name
                val lowercaseName = interfaceName.lowercase(Locale.ROOT)
                // Any interface whose lowercased name contains one of these substrings counts as a
                // VPN, for example "tun0" or "ppp0". The first match returns true.
                if (lowercaseName.contains("tun") || lowercaseName.contains("pptp") || lowercaseName.contains("ppp")) {
                    return true
                }
                if (lowercaseName.contains("vpn") || lowercaseName.contains("wg") || lowercaseName.contains("wireguard")) {
                    return true
                }
            }
        } catch (e: Exception) {
        }
        // Reached when no interface matches or the enumeration throws.
        return false
    }
}

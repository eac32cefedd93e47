/*
 * Takes a country code, logs an errorExit event and ends the process when the code equals "CN".
 * Any other value, including null, is only logged.
 */
package app.sdk

import analytics.EventTracker
import android.os.Bundle
import com.bravinex.util.LogUtil

/**
 * 中国 IP 封禁
 * 检测到中国 IP 时上报 errorExit 并退出应用
 */
object ChinaIpBlocker {

    private const val TAG = "layaSdk.ChinaIpBlocker"

    /**
     * 处理 IP 信息
     */
    @JvmStatic
    fun checkCountry(country: String?) {
        LogUtil.d(TAG, "handleIpInfo: country=$country")
        if (country == "CN") {
            LogUtil.d(TAG, "China IP detected, exiting app")
            val params = Bundle()
            params.putInt("errorExit", 1)
            EventTracker.logEvent("errorExit", params)
            // killApp runs on a new thread, so checkCountry returns at once and the process ends
            // about 500 ms later.
            Thread { killApp() }.start()
        } else {
            LogUtil.d(TAG, "IP country: $country, not China, continue")
        }
    }

    private fun killApp() {
        Thread.sleep(500)
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}

/*
 * Receives the TikTok SDK start result: success marks TikTokTracker initialized so its reports are
 * sent, while failure only logs and leaves the flag unset.
 */
package analytics

import com.bravinex.util.LogUtil
import com.tiktok.TikTokBusinessSdk

class TikTokInitCallback : TikTokBusinessSdk.TTInitCallback {

    override fun success() {
        TikTokTracker.setInitialized(true)
        LogUtil.d("layaSdk.TikTok", "TikTok SDK initialized successfully")
    }

    override fun fail(code: Int, msg: String?) {
        LogUtil.e("layaSdk.TikTok", "TikTok SDK init failed: code=$code, msg=$msg")
    }
}

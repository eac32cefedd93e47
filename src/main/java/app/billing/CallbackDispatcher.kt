/*
 * Forwards a method name and its argument map to whichever callback is registered, as URL-encoded
 * JSON.
 */
package app.billing

import app.sdk.GsonHolder
import com.bravinex.LayaCallback
import java.net.URLEncoder

/** 回调分发器 */
object CallbackDispatcher {
    @JvmField
    var callback: LayaCallback? = null

    @JvmStatic
    fun sendCallback(methodName: String, args: Map<String, Any?>) {
        // The field is copied to a local so the null check and the call use the same value. When
        // no callback is registered, the message is dropped.
        val cb = callback
        if (cb != null) {
            val json = GsonHolder.getGson().toJson(args)
            cb.callback(methodName, URLEncoder.encode(json))
        }
    }
}

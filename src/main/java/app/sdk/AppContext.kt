package app.sdk

import android.content.Context

/**
 * 全局 Context 持有者
 */
object AppContext {
    /**
     * Null until assigned elsewhere; every reader must handle null.
     */
    @JvmField
    var context: Context? = null
}

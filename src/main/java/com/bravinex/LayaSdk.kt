/*
 * Connects the host app to the SDK. addCallback stores one listener in CallbackDispatcher, and
 * each later call replaces it. bindLayaActivity first resets AdManager's shared Activity state,
 * destroying and removing every ad in adsById. It then points AdManager at the new Activity and at
 * a new FrameLayout used as the banner container, placed at the bottom of the screen.
 */
package com.bravinex

import app.ads.AdManager
import app.billing.CallbackDispatcher

object LayaSdk {
    fun addCallback(callback: LayaCallback){
        CallbackDispatcher.callback = callback
    }

    // 绑定 Activity：释放旧广告实例并创建 banner 容器
    fun bindLayaActivity(activity: android.app.Activity) {
        // 1) 清理旧的 activity 相关实例
        AdManager.currentActivity = null
        AdManager.bannerContainer = null
        AdManager.adsById.values.forEach { it.destroy() }
        AdManager.adsById.clear()

        // 2) 重新保存新的 Activity，并创建与其绑定的 banner 容器
        AdManager.currentActivity = activity
        AdManager.bannerContainer = android.widget.FrameLayout(activity)
        
        // 3) 将 bannerContainer 加入到当前 Activity 的 decorView 中
        val decor = activity.window.decorView
        // If the decor view is not a FrameLayout, the container is still created and stored but is
        // never attached to the window.
        if (decor is android.widget.FrameLayout) {
            decor.addView(
                AdManager.bannerContainer,
                android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = android.view.Gravity.BOTTOM }
            )
        }
    }
}

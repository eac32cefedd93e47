/*
 * Keeps currentActivity pointing at the latest resumed activity so dialog code can find a host,
 * and tells Adjust about each resume and pause. register must run before activities are created
 * for the onActivityCreated fallback to apply.
 */
package app.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust

/**
 * Activity 生命周期追踪器
 * 用于获取当前 Activity 以显示原生 Dialog，并在 Activity resume/pause 时调用 Adjust SDK
 */
object ActivityTracker : Application.ActivityLifecycleCallbacks {
    var currentActivity: Activity? = null

    fun register(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        // Fills the field only while it is still null, so an activity created behind a resumed one
        // does not replace it.
        if (currentActivity == null) currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        // 通知 Adjust SDK 回到前台
        Adjust.onResume()
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // 通知 Adjust SDK 进入后台
        Adjust.onPause()
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}

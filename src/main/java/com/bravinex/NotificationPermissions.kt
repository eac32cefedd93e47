/*
 * Asks the user for the notification-posting permission and reports the outcome to the host via
 * CallbackDispatcher. The report uses "requestPostNotificationsPermissionCallback" and a boolean
 * "result". Below Android 13 the result is true without a prompt, and with no current activity it
 * is false. Otherwise a callback is stored in CocosPrefs.callback. It runs at once if the
 * permission is already granted, or waits for the host to run it after the dialog answers.
 */
package com.bravinex

import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.billing.CallbackDispatcher
import app.sdk.ActivityTracker
import app.sdk.CocosPrefs
import app.sdk.ManifestReader
import kotlin.jvm.JvmStatic

object NotificationPermissions {

    /**
     * These manifest flags are read when the object is first accessed, so LayaApp.app must already
     * be set.
     */
    @JvmField
    val isDebug = ManifestReader.readBoolean(LayaApp.app!!, "LAYA_SDK_IS_DEBUG", false)

    @JvmField
    val isDebugMax = ManifestReader.readBoolean(LayaApp.app!!, "LAYA_SDK_DEBUG_MAX", false)

    @JvmStatic
    fun requestPostNotificationsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val context = ActivityTracker.currentActivity ?: run {
                CallbackDispatcher.sendCallback("requestPostNotificationsPermissionCallback",  mapOf("result" to false))
                return
            }
            val permissions = arrayOf(android.Manifest.permission.POST_NOTIFICATIONS)
            // The callback is stored before the request is made, so it is in place when the answer
            // comes back. A later call replaces any callback still pending.
            CocosPrefs.callback = object : CocosPrefs.Callback {
                override fun run() {
                    // Run when the host forwards the answer, so it reports what the user chose.
                    val granted = ContextCompat.checkSelfPermission(context, permissions[0]) == PackageManager.PERMISSION_GRANTED
                    CallbackDispatcher.sendCallback("requestPostNotificationsPermissionCallback",  mapOf("result" to granted))
                }
            }
            // Only permissions not yet granted are collected for the request.
            val permissionsToAsk = mutableListOf<String>()
            permissions.forEach {
                if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToAsk.add(it)
                }
            }
            if (permissionsToAsk.isNotEmpty()) {
                // The permissions were not already granted; collect those without a rationale to show
                val permissionsToAskPostRationale = mutableListOf<String>()
                permissionsToAsk.forEach {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(context, it)) {
                        permissionsToAskPostRationale.add(it)
                    }
                }
                if (permissionsToAskPostRationale.isEmpty()) {

                }
                // The answer arrives asynchronously, so nothing is reported here; the stored
                // callback reports it later.
                ActivityCompat.requestPermissions(context, permissionsToAsk.toTypedArray(), 9999)
            } else {
                // The permission is already granted, so the callback reports true at once and is
                // then cleared so it cannot fire a second time.
                CocosPrefs.callback?.run()
                CocosPrefs.callback = null
            }
        } else {
            // Before Android 13 notifications need no runtime grant, so true is reported directly.
            CallbackDispatcher.sendCallback("requestPostNotificationsPermissionCallback",  mapOf("result" to true))
        }
    }
}

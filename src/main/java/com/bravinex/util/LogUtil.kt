/*
 * Wraps android.util.Log so that every level first checks canLog and then writes the message in
 * pieces of at most 3800 characters. Logging is on whenever the debug flag is set, and otherwise
 * only when the installed version name is a plain three-part numeric version.
 */
package com.bravinex.util

import android.util.Log
import com.bravinex.LayaApp
import com.bravinex.NotificationPermissions

object LogUtil {
    
    /**
     * Check if logging is allowed based on current configuration
     */
    @JvmStatic
    fun canLog(): Boolean {
        if (NotificationPermissions.isDebug) {
            return true
        }
        
        // Package info is read again on every log call; a null app, a missing package or any other
        // exception turns logging off.
        try {
            val pInfo = LayaApp.app!!.packageManager.getPackageInfo(LayaApp.app!!.packageName, 0)
            val version = pInfo.versionName ?: "unknown"
            val pattern = Regex("\\d+\\.\\d+\\.\\d+")
            // matches needs the whole name to fit, so "1.4.2" allows logging while "1.4.2-debug",
            // or a null name read as "unknown", does not.
            return pattern.matches(version)
        } catch (e: Exception) {
            // Silent catch - no fallback logging
            return false
        }
    }
    
    /**
     * Debug level logging
     */
    @JvmStatic
    fun d(tag: String, msg: String) {
        if (!canLog()) return
        
        // Split long messages
        val maxLogSize = 3800
        // Cuts the message into consecutive pieces because logcat truncates very long entries;
        // 9000 characters give pieces of 3800, 3800 and 1400, and an empty message writes nothing.
        val msgLength = msg.length
        var i = 0
        
        while (i < msgLength) {
            val end = minOf(i + maxLogSize, msgLength)
            val chunk = msg.substring(i, end)
            Log.d(tag, chunk)
            i = end
        }
    }
    
    /**
     * Error level logging
     */
    @JvmStatic
    fun e(tag: String, msg: String) {
        // Same gate and splitting as d, written at error level.
        if (!canLog()) return
        
        // Split long messages
        val maxLogSize = 3800
        val msgLength = msg.length
        var i = 0
        
        while (i < msgLength) {
            val end = minOf(i + maxLogSize, msgLength)
            val chunk = msg.substring(i, end)
            Log.e(tag, chunk)
            i = end
        }
    }
    
    /**
     * Verbose level logging
     */
    @JvmStatic
    fun v(tag: String, msg: String) {
        // Same gate and splitting as d, written at verbose level.
        if (!canLog()) return
        
        // Split long messages
        val maxLogSize = 3800
        val msgLength = msg.length
        var i = 0
        
        while (i < msgLength) {
            val end = minOf(i + maxLogSize, msgLength)
            val chunk = msg.substring(i, end)
            Log.v(tag, chunk)
            i = end
        }
    }
    
    /**
     * Warning level logging
     */
    @JvmStatic
    fun w(tag: String, msg: String) {
        // Same gate and splitting as d, written at warning level.
        if (!canLog()) return
        
        // Split long messages
        val maxLogSize = 3800
        val msgLength = msg.length
        var i = 0
        
        while (i < msgLength) {
            val end = minOf(i + maxLogSize, msgLength)
            val chunk = msg.substring(i, end)
            Log.w(tag, chunk)
            i = end
        }
    }
}

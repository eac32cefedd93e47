package com.bravinex

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the SDK as Android does at process start: every content provider the manifest declares
 * is created, then the main looper runs what start-up posted. Robolectric reads the manifest but
 * creates no providers itself.
 */
object Boot {
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

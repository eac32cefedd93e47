package com.bravinex.firebase

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.tracking.AdRevenueTracker

/**
 * Trampoline activity opened from a push: it logs the click, brings up the app if needed, and
 * always finishes.
 */
class PushClickActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // May be null when the intent carries no "id" extra.
        val notificationId = intent.getStringExtra("id")

        // Log the push click event
        val eventValues = Bundle().apply {
            putString("id", notificationId)
        }

        AdRevenueTracker.logEvent("pushClick", eventValues)

        // Check if this is the root activity
        if (isTaskRoot) {
            // Launch the app's launcher activity
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            // If no launcher activity exists, nothing is started and the app just finishes.
            launchIntent?.let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(it)
            }
        }

        // Finish this activity regardless
        finish()
    }
}

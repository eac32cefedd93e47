/*
 * Receives Firebase Cloud Messaging pushes and tokens: data messages of type "0" are logged as an
 * event and shown as a notification, and new or fetched tokens are passed to AppsFlyer for
 * uninstall tracking. TopicSubscriber runs a chain of completion callbacks. It subscribes to a
 * bucket topic, then fetches the token, then uploads it to the backend if it is not already
 * stored. The upload runs on the shared scope in the companion. The token is saved locally only
 * after a success code, so the stored value reflects what the backend accepted.
 */
package com.bravinex.firebase

import android.content.Context
import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.bravinex.util.LogUtil
import app.net.PushTokenUploader
import app.sdk.InstallInfo
import app.sdk.NotificationHelper
import app.sdk.RequestLogger
import app.tracking.AdRevenueTracker
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessagingService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Messages carrying this key serve only uninstall tracking, so they return before any
        // event is logged or notification is shown.
        if (message.data.containsKey("af-uinstall-tracking")) {
            return
        }
        // Only type "0" is handled; any other type, or a message with no type, is ignored. A
        // missing id, title or body becomes an empty string.
        if (message.data.containsKey("type") && message.data["type"] == "0") {
            val eventValues = Bundle().apply {
                putString("id", message.data["id"] ?: "")
            }
            AdRevenueTracker.logEvent("notificationProcess", eventValues)
            NotificationHelper.showNotification(
                message.data["id"] ?: "",
                message.data["title"] ?: "",
                message.data["body"] ?: ""
            )
        }
    }

    /**
     * Firebase calls this when the token rotates; here the new value goes only to AppsFlyer, while
     * the backend upload happens through TopicSubscriber.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Update AppsFlyer with the new token for uninstall tracking
        AppsFlyerLib.getInstance().updateServerUninstallToken(this, token)
        LogUtil.d("layaSdk", "onNewToken: token synced to AppsFlyer for uninstall tracking")
    }

    object TopicSubscriber {

        @JvmStatic
        fun subscribeToTopic(context: Context) {
            // Spreads installs over ten topics by the last decimal digit of the install time, e.g.
            // an install time of 1700000000123 gives "all3".
            val topic = "all" + (InstallInfo.getInstallTime(0) % 10)
            LogUtil.d("layaSdk", "subscribe topic : $topic")
            FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener { task: Task<Void> ->
                onTopicSubscribed(context, task)
            }
        }

        @JvmStatic
        fun onTopicSubscribed(context: Context, task: com.google.android.gms.tasks.Task<Void>) {
            LogUtil.d("layaSdk", "subscribe ${task.isSuccessful}")
            // The token is fetched whether or not the subscription succeeded; the subscription
            // outcome is only logged.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { tokenTask: Task<String> ->
                onTokenFetched(context, tokenTask)
            }
        }

        @JvmStatic
        fun onTokenFetched(context: Context, task: Task<String>) {
            // A failed token request has no result to read
            if (!task.isSuccessful) {
                return
            }
            LogUtil.d("layaSdk", "subscribe token received")

            // Update AppsFlyer with new token for uninstall tracking
            if (task.isSuccessful && task.result != null) {
                AppsFlyerLib.getInstance().updateServerUninstallToken(context, task.result!!)
            }

            // Skips the upload when the stored token already contains this one, so repeated calls
            // do not resend an accepted token.
            if (!InstallInfo.getFirebaseToken().contains(task.result!!)) {
                // Use application scope for background operations
                scope.launch {
                    // Log first using the RequestLogger
                    RequestLogger.logPostRequest(
                        "layaSdk",
                        "api/v1/refresh_notification_token",
                        mapOf("plat" to "1", "token" to task.result)
                    )

                    // Then call the API on the IO dispatcher
                    val token = task.result!!
                    // If the upload throws, the coroutine ends in the scope's handler before the
                    // save, leaving the token unsaved so a later call tries again.
                    val response = withContext(Dispatchers.IO) {
                        PushTokenUploader(token).upload()
                    }
                    // Saved only once the backend took it, so a failed request is sent again on a
                    // later check.
                    if (response.code == 0) InstallInfo.saveFirebaseToken(token)
                }
            }
        }
    }

    /**
     * SupervisorJob keeps one failed job from cancelling the scope or its other jobs, and the
     * handler logs uncaught exceptions instead of letting them crash the process.
     */
    companion object {
        // A shared application scope that lives as long as the app process
        @JvmStatic
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + object : CoroutineExceptionHandler {
            // Uses the standard handler key so the coroutine context finds this object as its
            // exception handler.
            override val key: CoroutineContext.Key<*> = CoroutineExceptionHandler.Key

            override fun handleException(context: CoroutineContext, exception: Throwable) {
                LogUtil.e("layaSdk.Firebase", "Unhandled coroutine exception: ${exception.message}")
            }
        })
    }
}

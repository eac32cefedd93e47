// Stand-in for Firebase Cloud Messaging, whose service cannot be reached here: topics are kept in
// memory, the registration token is one made for this install (or one a test set), and pushes
// reach the app's FirebaseMessagingService when a test hands them to it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val topics = mutableSetOf<String>()
    var currentToken: String = UUID.randomUUID().toString().replace("-", "")

    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        return Tasks.forResult<Void>(null)
    }

    /**
     * Completes at once with the local token, unlike Firebase, whose task may wait until the
     * server issues one.
     */
    val token: Task<String> get() = Tasks.forResult(currentToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
}

class RemoteMessage(val data: Map<String, String>)

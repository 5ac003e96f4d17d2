// Stand-in for Firebase Cloud Messaging, which needs Google's servers. FirebaseMessaging keeps the set of
// subscribed topics and refuses a name outside FCM's topic rule. FirebaseMessagingService is the Service that
// the SDK starts with action com.google.firebase.MESSAGING_EVENT: its intent's extras are the message's data,
// "gcm.notification.title" and "gcm.notification.body" its notification; a "token" extra is a new token.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.tasks.Task

class FirebaseMessaging private constructor() {
    val topics: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    companion object {
        private val instance = FirebaseMessaging()
        private val topicRule = Regex("[a-zA-Z0-9-_.~%]{1,900}")

        @JvmStatic
        fun getInstance() = instance
    }

    fun subscribeToTopic(topic: String) = changeTopic(topic) { topics.add(topic) }

    fun unsubscribeFromTopic(topic: String) = changeTopic(topic) { topics.remove(topic) }

    private fun changeTopic(topic: String, change: () -> Unit): Task<Void?> {
        if (!topic.matches(topicRule)) return Task.forException(IllegalArgumentException("Invalid topic name: $topic"))
        change()
        return Task.forResult(null)
    }
}

class RemoteMessage(extras: Bundle) {
    class Notification(val title: String?, val body: String?)

    val data: Map<String, String> = extras.keySet().filter { !it.startsWith(NOTIFICATION_PREFIX) }
        .associateWith { extras.getString(it).orEmpty() }
    val notification: Notification? = Notification(extras.getString(NOTIFICATION_PREFIX + "title"), extras.getString(NOTIFICATION_PREFIX + "body"))
        .takeIf { it.title != null || it.body != null }

    private companion object {
        const val NOTIFICATION_PREFIX = "gcm.notification."
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras ?: Bundle()
        val token = extras.getString("token")
        if (token != null) onNewToken(token) else onMessageReceived(RemoteMessage(extras))
        stopSelf(startId)
        return START_NOT_STICKY
    }
}

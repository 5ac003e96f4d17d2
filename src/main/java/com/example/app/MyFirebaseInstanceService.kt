/*
 * Receives Firebase Cloud Messaging messages and turns them into system notifications. For a data
 * message, its key/value pairs are copied into a Bundle so CleverTap can tell whether the push is
 * its own. CleverTap pushes are rendered by CleverTap itself, messages with a sendbird entry take
 * their title from the channel name, and other data messages use the notification title and body.
 * Notification-only messages go through the same showNotification path, which opens MainActivity
 * with an fcm_notification extra when tapped. Any error while handling a message is logged, and
 * the message is dropped.
 */
package com.example.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import com.clevertap.android.sdk.CleverTapAPI
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Random
import org.json.JSONObject

class MyFirebaseInstanceService: FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Throwable is caught, so malformed sendbird JSON or a missing channel object only logs,
        // and no notification is shown.
        try {

            if (remoteMessage.data.isNotEmpty()) {
                val extras = Bundle()
                for ((key, value) in remoteMessage.data) {
                    extras.putString(key, value)
                }

                // CleverTap reads its own marker keys from the bundle to decide whether it sent
                // this push.
                val ctPN = CleverTapAPI.getNotificationInfo(extras)

                if (ctPN.fromCleverTap) {
                    CleverTapAPI.createNotification(applicationContext, extras);
                } else if (extras.containsKey("sendbird")) {
                    // getJSONObject throws if there is no channel object, while optString falls
                    // back to "New Message" when the name is missing.
                    val sendbird = JSONObject(remoteMessage.data["sendbird"] ?: "")
                    val title = sendbird.getJSONObject("channel").optString("name", "New Message")
                    val message = remoteMessage.data["message"] ?: ""

                    showNotification(title, message)
                } else {
                    // Data messages that are neither CleverTap nor sendbird use the notification
                    // part, whose title and body may be null.
                    showNotification(remoteMessage.notification?.title, remoteMessage.notification?.body)
                }

            } else if(remoteMessage.notification != null) {
                Log.d(javaClass.simpleName, "Message Notification Body: ${remoteMessage.notification!!.body}")

                showNotification(remoteMessage.notification?.title, remoteMessage.notification?.body)
            }

        } catch (t: Throwable) {
            Log.d("MyFCM Service", "Error parsing FCM message", t);
        }
    }

    private fun showNotification(title: String?, body: String?) {

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("fcm_notification", "Y")

        // The request code is the low eight bits of the clock, so it ranges from 0 to 255; for
        // example, a time ending in 1234 ms gives 1234 and 0xff = 210. With FLAG_UPDATE_CURRENT, a
        // matching pending intent keeps its identity, but its extras are replaced.
        val pendingIntent = PendingIntent.getActivity(applicationContext, (System.currentTimeMillis() and 0xff).toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Get the notification manager
        val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Android Oreo support
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // MyApplication registers the same id through CleverTap at startup. Android keeps the
            // importance of an existing channel, so IMPORTANCE_DEFAULT here does not change it,
            // and only the name and description may be updated.
            val channel: NotificationChannel = NotificationChannel("com.shopfront", "Notification", NotificationManager.IMPORTANCE_DEFAULT)

            channel.description = "Shopfront Description"
            channel.enableLights(true)
            notificationManager.createNotificationChannel(channel)
        }

        // Each call posts under a new random id, so notifications stack instead of replacing one
        // another. Before Android O, the channel id is ignored and the builder's defaults and
        // sound apply directly.
        val notification = NotificationCompat.Builder(this, "com.shopfront").apply {
            setAutoCancel(true)
            setDefaults(Notification.DEFAULT_ALL)
            setWhen(System.currentTimeMillis())
            setSmallIcon(R.drawable.ic_app_notification)
            setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_round))
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            setContentTitle(title)
            setContentText(body)
            setContentInfo("Info")
            setContentIntent(pendingIntent)
        }.build()

        //Post the notification
        notificationManager.notify(Random().nextInt(), notification)
    }

    /**
     * The new token is only logged; it is not passed to the page or sent anywhere here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Log.d("onNewToken() => TOKEN", token)
    }

}

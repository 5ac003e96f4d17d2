// Stand-in for the CleverTap SDK, whose work is done on CleverTap's servers: one instance per application
// that records and logs the profile, events, push token and push listener it is handed; notification
// channels and pushes (a payload with key "wzrk_pn", title "nt", message "nm") are real notifications.
package com.clevertap.android.sdk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import com.clevertap.android.sdk.pushnotification.CTPushNotificationListener

/**
 * Empty body in this stub; CleverTap's own Application registers its activity lifecycle callbacks
 * in onCreate.
 */
open class Application : android.app.Application()

class NotificationInfo(@JvmField val fromCleverTap: Boolean)

class CleverTapAPI private constructor(val context: Context) {
    enum class LogLevel { OFF, DEBUG }

    val profile = HashMap<String, Any>()
    val events = ArrayList<Pair<String, Map<String, Any>>>()
    var fcmRegistrationId: String? = null
    var pushNotificationListener: CTPushNotificationListener? = null

    companion object {
        private const val TAG = "CleverTap"
        private var instance: CleverTapAPI? = null
        private var debugLevel = LogLevel.OFF
        private var channelId = "miscellaneous"
        private var notificationId = 0

        @JvmStatic
        @Synchronized
        fun getDefaultInstance(context: Context): CleverTapAPI? {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: CleverTapAPI(app).also { instance = it }
        }

        @JvmStatic
        fun setDebugLevel(level: LogLevel) {
            debugLevel = level
        }

        @JvmStatic
        fun createNotificationChannel(context: Context, id: String, name: String, description: String, importance: Int, showBadge: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(id, name, importance)
                channel.description = description
                channel.setShowBadge(showBadge)
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            }
            channelId = id
        }

        @JvmStatic
        fun getNotificationInfo(extras: Bundle?) = NotificationInfo(extras?.containsKey("wzrk_pn") == true)

        @JvmStatic
        fun createNotification(context: Context, extras: Bundle) {
            // This stub reads only wzrk_cid, nt and nm and sets no tap intent, whereas CleverTap's
            // own notifications open the app when tapped.
            val notification = NotificationCompat.Builder(context, extras.getString("wzrk_cid") ?: channelId)
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle(extras.getString("nt"))
                .setContentText(extras.getString("nm"))
                .setAutoCancel(true)
                .build()
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(++notificationId, notification)
        }

        private fun log(message: String) {
            if (debugLevel == LogLevel.DEBUG) Log.d(TAG, message)
        }
    }

    fun onUserLogin(values: Map<String, Any>) {
        profile.clear()
        pushProfile(values)
    }

    fun pushProfile(values: Map<String, Any>) {
        profile.putAll(values)
        log("profile: $profile")
    }

    fun pushEvent(eventName: String, values: Map<String, Any>) {
        events.add(eventName to HashMap(values))
        log("event $eventName: $values")
    }

    fun pushFcmRegistrationId(token: String, register: Boolean) {
        fcmRegistrationId = if (register) token else null
        log("FCM token: $fcmRegistrationId")
    }

    fun setCTPushNotificationListener(listener: CTPushNotificationListener) {
        pushNotificationListener = listener
        log("push listener: $listener")
    }
}

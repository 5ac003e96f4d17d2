// Stand-in for CleverTap's push listener: called with the payload of a tapped CleverTap push.
package com.clevertap.android.sdk.pushnotification

interface CTPushNotificationListener {
    fun onNotificationClickedPayloadReceived(payload: HashMap<String, Any>?)
}

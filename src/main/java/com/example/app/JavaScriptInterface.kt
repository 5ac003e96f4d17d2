/*
 * Lets JavaScript in the WebView reach native features: the page calls these @JavascriptInterface
 * methods to use Firebase Cloud Messaging, CleverTap, the SMS receiver and the hosting
 * MainActivity. Results that arrive later go back to the page as javascript: URLs loaded into
 * mWebView, which dispatch CustomEvents the page listens for. Every method uses the same activity
 * and WebView from the constructor. The OTP path needs enableOtpListener to be called before the
 * SMS arrives, and it stays bound until disableOtpListener. Methods that take a JSON string print
 * a parse failure's stack trace and drop it, so the page is never told that its input was
 * rejected.
 */
package com.example.app

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.clevertap.android.sdk.CleverTapAPI
import com.example.app.sms.SmsListener
import com.example.app.sms.SmsReceiver
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import io.branch.referral.util.BRANCH_STANDARD_EVENT
import java.io.IOException
import org.json.JSONObject

/**
 * Instantiate the interface and set the context
 */
class JavaScriptInterface(private val activity: MainActivity, private val mWebView: WebView) {

    /**
     * Subscribe a given topic
     */
    @JavascriptInterface
    fun subscribeTopic(topic: String?) {

        // A null topic is logged as an empty string, and no subscription is attempted for it.
        Log.i("Topic: ", topic ?: "")

        if (topic != null) {
            // The call returns a Task at once, and its listeners only log, so the page gets no
            // signal of success or failure.
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnSuccessListener {
                    Log.i(
                        "FIREBASE",
                        "Success Subscribe to Topic: $topic"
                    )
                }
                .addOnFailureListener {
                    Log.e(
                        "FIREBASE",
                        "Failed to subscribe from Topic: $topic"
                    )
                }
        }
    }

    /**
     * Unsubscribe a given topic
     */
    @JavascriptInterface
    fun unsubscribeTopic(topic: String?) {

        Log.i("Unsubscribe Topic: ", topic ?: "")

        if (topic != null) {
            // This mirrors subscribeTopic: the outcome is only logged and nothing is reported back
            // to the page.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnSuccessListener {
                    Log.i(
                        "FIREBASE",
                        "Success to Unsubscribe from Topic: $topic"
                    )
                }
                .addOnFailureListener {
                    Log.e(
                        "FIREBASE",
                        "Failed to unsubscribe from Topic: $topic"
                    )
                }
        }
    }

    /**
     * Return fcm token
     */
    @JavascriptInterface
    fun getFCMToken(eventName: String) {

        //Get the current InstanceID
        val mFirebaseInstanceId = FirebaseInstanceId.getInstance()
        // The instance ID arrives asynchronously through the listeners, so this method returns
        // before the token is known; the page must listen for the event named by eventName.
        mFirebaseInstanceId.instanceId
            .addOnSuccessListener { tokenResult: InstanceIdResult ->

                val token = tokenResult.token

                Log.i(javaClass.name+" - FCM Token", token)
                // The token is concatenated into a script that fires eventName with detail.token.
                // For example, eventName 'fcmToken' and token 'abc' run dispatchEvent(new
                // CustomEvent('fcmToken', { detail: {'token': 'abc'} })).
                this.mWebView.loadUrl(
                    "javascript: (function() { dispatchEvent(new CustomEvent('" + eventName + "', { detail: {'token': '" + token + "'} }));}) ();"
                )
            }
            .addOnFailureListener {
                // On failure the same event fires with no detail, so the page can tell failure
                // apart because detail is null.
                this.mWebView.loadUrl(
                    "javascript: (function() { dispatchEvent(new CustomEvent('" + eventName + "'));}) ();"
                )
            }
    }

    /**
     * Delete instance ID
     */
    @JavascriptInterface
    fun deleteInstanceId() {
        // deleteInstanceId can throw IOException, so it runs on its own thread instead of the
        // bridge thread; the result is only logged and never reaches the page.
        Thread {
            try {
                val mFirebaseInstanceId = FirebaseInstanceId.getInstance()
                mFirebaseInstanceId.deleteInstanceId()
                Log.i("FIREBASE", "Delete Firebase Instance ID")
            } catch (e: IOException) {
                Log.e("FIREBASE", "Failed to delete firebase instance id")
                e.printStackTrace()
            }

        }.start()
    }

    /**
     * Update CleverTap User Profile, Use the expected payload which Msg is opt in for email, push, sms
     */
    @JavascriptInterface
    fun updateCleverTapUserProfile(jsonPayload: String) {
        // Every top-level key of the payload is copied into the map, and then the four opt-in
        // flags are overwritten. For example, {"Name":"A","MSG-sms":false} is sent with MSG-sms
        // set to true.
        try {
            val payload = JSONObject(jsonPayload)
            val keys = payload.keys()

            val map = HashMap<String, Any>()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = payload.get(key)
                map[key] = value
            }

            //Opt In fields of CleverTap
            map["MSG-email"] = true
            map["MSG-push"] = true
            map["MSG-sms"] = true
            map["MSG-whatsapp"] = false

            // If getDefaultInstance returns null, the login is skipped without notice; any
            // exception, including malformed JSON, is printed and dropped.
            CleverTapAPI.getDefaultInstance(this.activity.applicationContext)
                ?.onUserLogin(map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clear User Profile from Clevertap
     */
    @JavascriptInterface
    fun clearCleverTapUserProfile() {
        // Only the four opt-in flags are sent, all as false, and they go through pushProfile
        // rather than onUserLogin.
        val map = HashMap<String, Any>()

        //Resetting Opt In field of CleverTap
        map["MSG-email"] = false
        map["MSG-push"] = false
        map["MSG-sms"] = false
        map["MSG-whatsapp"] = false
        CleverTapAPI.getDefaultInstance(this.activity.applicationContext)
            ?.pushProfile(map)
    }

    /**
     * Track event in CleverTap, Use the expected payload to track a given object
     */
    @JavascriptInterface
    fun trackEvent(eventName: String, jsonPayload: String) {
        try {

            // This copies the JSON into a map the same way as updateCleverTapUserProfile, but
            // forces no keys. Nested objects and arrays are stored as the JSONObject or JSONArray
            // values that get returns.
            val payload = JSONObject(jsonPayload)
            val keys: Iterator<String> = payload.keys()

            val eventValue = HashMap<String, Any>()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = payload.get(key)
                eventValue[key] = value
            }

            //Push event in CleverTap
            CleverTapAPI.getDefaultInstance(this.activity.applicationContext)?.pushEvent(eventName, eventValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Enable Sms listener
     */
    @JavascriptInterface
    fun enableOtpListener() {
        // The activity starts SMS retrieval first, and then a listener is bound on SmsReceiver so
        // that extracted OTPs reach the page.
        activity.startSmsListener()

        SmsReceiver.bindSmsListener(object : SmsListener {
            // The OTP is sent as the detail of an otpReceived event on the element with id
            // otp_code_1. If the page has no such element, getElementById returns null and the
            // script throws in the page.
            override fun messageReceived(extractedOtp: String) {
                //Send Otp value to current page
                mWebView.loadUrl("javascript: (function() { document.getElementById('otp_code_1').dispatchEvent(new CustomEvent('otpReceived', { detail: '" + extractedOtp + "' }));}) ();")
            }
        })
    }

    /**
     * Disable Sms Listener
     */
    @JavascriptInterface
    fun disableOtpListener() {
        // This detaches the listener bound by enableOtpListener.
        SmsReceiver.unbindSmsListener()
    }

    /**
     * Show loading indicator from web
     */
    @JavascriptInterface
    fun showIndicator(message: String) {
        // Bridge methods run on the WebView's JavaScript thread, not the main thread; unlike
        // clearWebViewCache, this calls the activity directly.
        activity.showDialog(message)
    }

    /**
     * Hide loading indicator
     */
    @JavascriptInterface
    fun hideIndicator() {
        activity.hideDialog()
    }

    /**
     * Clear WebView cache
     */
    @JavascriptInterface
    fun clearWebViewCache() {
        // WebView methods must run on the main thread, so the work is posted to the main looper.
        // The try only covers the posting, not exceptions thrown later inside clearWebViewCache.
        val handler = Handler(Looper.getMainLooper())
        try {
            handler.post {
                activity.clearWebViewCache()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Custom event
     */
    @JavascriptInterface
    fun sendCustomEvent(jsonPayload: String) {
        // A malformed payload throws JSONException here; it is printed and the event is not sent.
        try {
            activity.sendCustomEvent(JSONObject(jsonPayload))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Content event
     */
    @JavascriptInterface
    fun sendViewItemEvent(jsonPayload: String) {
        try {
            // VIEW_ITEM and VIEW_ITEMS share sendContentEvent and differ only in the Branch
            // standard event they pass.
            activity.sendContentEvent(BRANCH_STANDARD_EVENT.VIEW_ITEM, JSONObject(jsonPayload))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Content event
     */
    @JavascriptInterface
    fun sendViewItemsEvent(jsonPayload: String) {
        try {
            activity.sendContentEvent(BRANCH_STANDARD_EVENT.VIEW_ITEMS, JSONObject(jsonPayload))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Signup event
     */
    @JavascriptInterface
    fun sendCompleteRegistrationEvent(jsonPayload: String) {
        try {
            // Registration goes through sendLifecycleEvent and payment info through
            // sendStandardEvent, while cart and purchase use their own activity methods; all of
            // them handle the JSON the same way.
            activity.sendLifecycleEvent(BRANCH_STANDARD_EVENT.COMPLETE_REGISTRATION, JSONObject(jsonPayload))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Add payment information event
     */
    @JavascriptInterface
    fun sendAddPaymentInfoEvent(jsonPayload: String) {
        try {
            activity.sendStandardEvent(BRANCH_STANDARD_EVENT.ADD_PAYMENT_INFO, JSONObject(jsonPayload))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Add to cart event
     */
    @JavascriptInterface
    fun sendAddToCartEvent(jsonPayload: String) {
        try {
            activity.sendAddToCartEvent(JSONObject(jsonPayload))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Purchase event
     */
    @JavascriptInterface
    fun sendPurchaseEvent(jsonPayload: String) {
        try {
            activity.sendPurchaseEvent(JSONObject(jsonPayload))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Lets the page detect the native bridge; it returns true without checking Firebase.
     */
    @JavascriptInterface
    fun isFirebaseAvailable(): Boolean {
        return true
    }


}

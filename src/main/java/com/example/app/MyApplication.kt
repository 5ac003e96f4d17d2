package com.example.app

import android.app.NotificationManager
import com.clevertap.android.sdk.Application
import com.clevertap.android.sdk.CleverTapAPI
import com.facebook.FacebookSdk
import io.branch.referral.Branch

/**
 * Custom Application Class that creates a new Custom Notification Channel
 */

class MyApplication: Application() {

    override fun onCreate() {
        super.onCreate()
        //Branch logging for debugging
        Branch.enableLogging()

        //Branch object initialization
        Branch.getAutoInstance(this)

        FacebookSdk.setAutoInitEnabled(true)
        FacebookSdk.fullyInitialize()

        CleverTapAPI.getDefaultInstance(applicationContext)
        CleverTapAPI.createNotificationChannel(applicationContext, "com.shopfront", "Notification", "Shopfront App Push Notification", NotificationManager.IMPORTANCE_MAX, true)

        CleverTapAPI.setDebugLevel(CleverTapAPI.LogLevel.DEBUG)
    }
}

// Stand-in for the Facebook SDK, whose app events go to Facebook's servers: it only keeps whether it was
// set to start by itself and has been started.
package com.facebook

import android.util.Log

object FacebookSdk {
    private var autoInitEnabled = false
    var isFullyInitialized = false
        private set

    @JvmStatic
    fun setAutoInitEnabled(flag: Boolean) {
        autoInitEnabled = flag
    }

    @JvmStatic
    fun fullyInitialize() {
        isFullyInitialized = true
        Log.i("FacebookSdk", "fully initialized, auto init: $autoInitEnabled")
    }
}

// Stand-in for the Facebook SDK, whose app events go to Facebook's servers: it keeps whether it was set to
// start by itself, and logs when it is started.
package com.facebook

import android.util.Log

object FacebookSdk {
    private var autoInitEnabled = false

    @JvmStatic
    fun setAutoInitEnabled(flag: Boolean) {
        autoInitEnabled = flag
    }

    @JvmStatic
    fun fullyInitialize() {
        Log.i("FacebookSdk", "fully initialized, auto init: $autoInitEnabled")
    }
}

package com.example.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * The start: Robolectric plays Android and launches MyApplication, then MainActivity, with the link given as
 * -Dlink=URL if any, lets the 2.5 s splash pass and prints the app's log, the page loaded and what shows.
 * Run it with: mvn -q test -Dtest=StartApp [-Dlink=URL]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launch(System.getProperty("link")?.ifEmpty { null }).get()
        waitForSplashTimer()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        val webView = activity.findViewById<WebView>(R.id.activity_main_webview)
        ShadowLog.getLogs().forEach { println("${it.tag}: ${it.msg}") }
        println("Page loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("Shows: " + if (webView.visibility == View.VISIBLE) "WebView" else "logo")
    }

    companion object {
        fun launch(link: String?): ActivityController<MainActivity> {
            val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        }

        /** MainActivity posts the splash timer from a thread of its own: wait until it is on the main looper. */
        fun waitForSplashTimer() {
            val looper = shadowOf(Looper.getMainLooper())
            for (i in 1..200) {
                if (looper.nextScheduledTaskTime != Duration.ZERO) return
                Thread.sleep(10)
            }
        }
    }
}

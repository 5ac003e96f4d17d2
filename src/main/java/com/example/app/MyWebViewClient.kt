package com.example.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

/**
 * Keep own-site links in the WebView and open other links in external apps
 */
class MyWebViewClient: WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)

        if (!url.startsWith("file:")) {
            //Check if the link points to our own hosts
            if (MainActivity.isKnownHost(view.context, uri.host)) {
                // This is my web site, so do not override; let my WebView load the page
                return false
            }

            try {
                // setting intent for redirection to other browser tabs
                val intent = Intent(Intent.ACTION_VIEW, uri)
                view.context.startActivity(intent)
            } catch (e: Exception) {
                showToast(view.context, "Cannot launch App")
            }
            return true
        }

        return false
    }

    private fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

/*
 * Robolectric tests that launch MainActivity through StartApp.launch and check it through shadows
 * of its WebView, activity and notification manager, through what the CleverTap object records,
 * and through the logs. Each test calls open first, which stores the activity that the webView,
 * web, bridge and cleverTap getters read. Work the app posts to the main looper runs only when a
 * test calls idle or idleFor, so checks on asynchronous results follow such a call. Bridge calls
 * play the part of the page's script calling NativeHandler, and Branch events are read back as
 * JSON lines logged under BranchSDK.
 */
package com.example.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import com.clevertap.android.sdk.CleverTapAPI
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The page the app is expected to load when started without a link, or with a link it does not
     * accept.
     */
    private val dashboard = "https://dashboard.shop.example"
    private lateinit var activity: MainActivity
    /**
     * Each getter looks things up again through activity on every access, so after a second open
     * they follow the newest launch; none may be read before open has run.
     */
    private val webView get() = activity.findViewById<WebView>(R.id.activity_main_webview)
    private val web get() = shadowOf(webView)
    /**
     * The object the activity registers for page script under the name NativeHandler; the cast
     * throws if nothing, or something of another type, is registered there.
     */
    private val bridge get() = web.getJavascriptInterface("NativeHandler") as JavaScriptInterface
    /**
     * getDefaultInstance keeps one CleverTapAPI per application context, so this is the same
     * object the activity pushed its profile, events, token and listener to.
     */
    private val cleverTap get() = CleverTapAPI.getDefaultInstance(activity)!!

    /**
     * A null link launches with ACTION_MAIN and any other with ACTION_VIEW on the parsed link.
     * setup has already taken the activity to resumed when the controller comes back, and open
     * keeps the activity for the getters.
     */
    private fun open(link: String? = null) = StartApp.launch(link).also { activity = it.get() }

    /**
     * Runs only the main-looper tasks that are due now; delayed ones, such as the splash timer,
     * need idleFor instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Messages logged under tag, oldest first.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Keeps only lines that start with a brace and parses them as JSON. It returns the newest one
     * with that name, or null if there is none. Logs pile up over the whole test, so an event from
     * an earlier launch in the same test still counts.
     */
    private fun branchEvent(name: String) =
        logs("BranchSDK").filter { it.startsWith("{") }.map(::JSONObject).lastOrNull { it.getString("name") == name }

    @Test
    fun startSetsUpVendorsAndSwapsSplashForDashboard() {
        open()
        val logo = activity.findViewById<View>(R.id.img_logo)
        assertEquals(dashboard, web.lastLoadedUrl)
        assertNotNull(bridge)
        StartApp.waitForSplashTimer()
        // At 2400 ms the splash still shows; 100 ms later, 2500 ms in all, the WebView has
        // replaced the logo, so the swap falls in that last window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertEquals(View.VISIBLE, logo.visibility)
        assertEquals(View.INVISIBLE, webView.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(View.INVISIBLE, logo.visibility)
        assertEquals(View.VISIBLE, webView.visibility)

        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Starting up also creates the notification channel with id com.shopfront.
        assertNotNull(notifications.getNotificationChannel("com.shopfront"))
        // Exactly one message is expected under the "BRANCH SDK" tag, which is not the "BranchSDK"
        // tag that branchEvent reads. It must be session JSON marking the first session of this
        // install.
        assertTrue(JSONObject(logs("BRANCH SDK").single()).getBoolean("+is_first_session"))
        // The activity itself is the listener for tapped CleverTap pushes.
        assertSame(activity, cleverTap.pushNotificationListener)
        // pushFcmRegistrationId leaves the id null when register is false, so a value here means
        // the token was pushed with register true.
        assertNotNull(cleverTap.fcmRegistrationId)
    }

    @Test
    fun deepLinksLoadOwnLinksAndFallBackToDashboard() {
        for ((link, loaded) in mapOf(
            "shopapp://orders/7" to "shopapp://orders/7",
            "https://shop.example/orders" to "https://shop.example/orders",
            "https://m.SHOP.example/cart" to "https://m.SHOP.example/cart",
            "https://elsewhere.example/x" to dashboard,
            "http://192.168.18.12/orders" to dashboard
        )) {
            open(link)
            assertEquals(loaded, web.lastLoadedUrl)
        }
        val controller = open()
        // A link that reaches the running activity through newIntent follows the same rule as one
        // given at launch.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/y")))
        assertEquals(dashboard, web.lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/new")))
        assertEquals("https://shop.example/new", web.lastLoadedUrl)
        // A tapped CleverTap push loads the link in its wzrk_dl key; a payload without that key
        // leaves the page where it was.
        cleverTap.pushNotificationListener!!.onNotificationClickedPayloadReceived(hashMapOf("wzrk_dl" to "https://shop.example/promo"))
        assertEquals("https://shop.example/promo", web.lastLoadedUrl)
        cleverTap.pushNotificationListener!!.onNotificationClickedPayloadReceived(hashMapOf())
        assertEquals("https://shop.example/promo", web.lastLoadedUrl)

        // Marking the application debuggable makes the same local address load as given. flags +=
        // adds the flag's bit, which equals setting it only while that bit is still clear.
        RuntimeEnvironment.getApplication().applicationInfo.flags += ApplicationInfo.FLAG_DEBUGGABLE
        open("http://192.168.18.12/orders")
        assertEquals("http://192.168.18.12/orders", web.lastLoadedUrl)
    }

    @Suppress("DEPRECATION")
    @Test
    fun browsingKeepsOwnHostsAndHandsOtherLinksOut() {
        open()
        val client = web.webViewClient
        // false means the WebView keeps the load: the dashboard host, shop.example and bundled
        // asset files stay in the app.
        for (url in listOf("https://dashboard.shop.example/orders", "https://shop.example/", "file:///android_asset/a.html")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url))
        }
        // true means the link was taken away from the WebView; for another host an ACTION_VIEW
        // intent with the same URL is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://theshopfront.example/x"))
        val handedOut = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, handedOut.action)
        assertEquals("https://theshopfront.example/x", handedOut.dataString)
        // Without the debuggable flag, the local address is handed out too.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://192.168.18.12/x"))

        // With activity checking on, startActivity throws when nothing resolves the intent. The
        // whatsapp link therefore has nowhere to go, and the app answers with a toast while still
        // returning true.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "whatsapp://send?text=hi"))
        assertEquals("Cannot launch App", ShadowToast.getTextOfLatestToast())
    }

    @Suppress("DEPRECATION")
    @Test
    fun backClosesWebDialogThenGoesBackThenClosesApp() {
        open()
        // Back first asks the page, by script mentioning q-dialog, whether a dialog is open; the
        // test then plays the page's answer through the evaluation callback.
        activity.onBackPressed()
        assertTrue(web.lastEvaluatedJavascript.contains("q-dialog"))
        // An answer of "1" means a dialog is open, so the page gets a backbutton event instead of
        // the WebView navigating.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertTrue(web.lastEvaluatedJavascript.contains("new Event('backbutton')"))

        web.setCanGoBack(true)
        activity.onBackPressed()
        // With "0" and history left, back goes back exactly once and the activity stays.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        web.setCanGoBack(false)
        activity.onBackPressed()
        // With "0" and no history, back finishes the activity.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertTrue(activity.isFinishing)
    }

    /**
     * File-chooser parameters that carry one accept type; the other values are fixed and the tests
     * do not vary them.
     */
    private fun chooserParams(type: String) = object : WebChromeClient.FileChooserParams() {
        override fun getAcceptTypes() = arrayOf(type)
        override fun getMode() = MODE_OPEN
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /** The page's file input asks for [type]; the chooser that opens answers [result]; returns what the page got. */
    private fun upload(type: String, resultCode: Int, result: (Intent) -> Intent?): Array<Uri>? {
        // Starts as an empty array, so a null result can only come from the page's callback having
        // been called with null.
        var received: Array<Uri>? = arrayOf()
        web.webChromeClient.onShowFileChooser(webView, { received = it }, chooserParams(type))
        // Pops the chooser the callback started; the call throws if none was started.
        // receiveResult then hands resultCode and the built intent back to the activity under that
        // chooser's request code.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, resultCode, result(chooser))
        return received
    }

    @Suppress("DEPRECATION")
    @Test
    fun uploadsHandPickedOrCapturedFilesToPage() {
        open()
        var answer: Array<Uri>? = arrayOf()
        web.webChromeClient.onShowFileChooser(webView, { answer = it }, chooserParams("image/*"))
        // The first image request asks for CAMERA only.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Taking the code-1004 activity off the queue here means the check after the denial sees
        // only what the denial itself started.
        assertEquals(1004, shadowOf(activity).nextStartedActivityForResult.requestCode)
        // After a denial nothing more is started, and the page's callback gets null.
        activity.onRequestPermissionsResult(1004, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(answer)
        // Granting in the shadow application makes later permission checks pass; reported with the
        // same code 1004, the grant opens an ACTION_CHOOSER.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(1004, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)

        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        // A cancelled chooser gives the page null.
        assertNull(upload("image/*", Activity.RESULT_CANCELED) { null })
        assertArrayEquals(arrayOf(a), upload("image/*", Activity.RESULT_OK) { Intent().setData(a) })
        val several = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        // One picked file comes back as a one-item array; several, given as clip data, come back
        // in clip order, here a then b.
        assertArrayEquals(arrayOf(a, b), upload("image/*", Activity.RESULT_OK) { Intent().apply { clipData = several } })
        var photo: Uri? = null
        // For a photo, the chooser's single initial intent is the capture intent, whose
        // EXTRA_OUTPUT names the file. The test writes that file and returns an intent without
        // data, and the page gets the file's Uri.
        val captured = upload("image/*", Activity.RESULT_OK) { chooser ->
            val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
            photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
            File(photo!!.path!!).writeText("jpeg")
            Intent()
        }
        assertArrayEquals(arrayOf(photo), captured)

        // An accept type of .pdf becomes an inner intent of type application/pdf.
        upload(".pdf", Activity.RESULT_OK) { chooser ->
            assertEquals("application/pdf", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
            null
        }
        // text/csv gets null during the call itself, with no result round trip.
        answer = arrayOf()
        web.webChromeClient.onShowFileChooser(webView, { answer = it }, chooserParams("text/csv"))
        assertNull(answer)
    }

    @Test
    fun pageLocationRequestGetsPermissionOutcomeAndOwnPagesGetOtherRequests() {
        // There are two launches, the first denied and the second granted. Each prompt asks for
        // fine location, and the outcome is fed back with code 1003.
        val answers = ArrayList<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers.add(allow) }
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        for (outcome in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            open()
            web.webChromeClient.onGeolocationPermissionsShowPrompt("https://shop.example", callback)
            assertEquals(location.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            activity.onRequestPermissionsResult(1003, location, intArrayOf(outcome))
        }
        // Once the permission is held, the prompt on the latest launch is answered true without
        // asking again, which gives false, true, true.
        shadowOf(activity.application).grantPermissions(*location)
        val chrome = web.webChromeClient
        chrome.onGeolocationPermissionsShowPrompt("https://shop.example", callback)
        assertEquals(listOf(false, true, true), answers)

        val outcomes = ArrayList<String>()
        // A camera request from origin that records whether it was granted, and with which
        // resources, or denied.
        fun request(origin: String) = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { outcomes.add("$origin granted ${resources.toList()}") }
            override fun deny() { outcomes.add("$origin denied") }
        }
        // The shop origin is granted exactly the resources it asked for; another origin is denied.
        chrome.onPermissionRequest(request("https://shop.example"))
        chrome.onPermissionRequest(request("https://elsewhere.example"))
        assertEquals(listOf("https://shop.example granted [${PermissionRequest.RESOURCE_VIDEO_CAPTURE}]", "https://elsewhere.example denied"), outcomes)
    }

    @Test
    fun bridgeKeepsPushTopicsAndHandsTokenToPage() {
        open()
        val topics = FirebaseMessaging.getInstance().topics
        // The topic set changes during the call itself, so membership can be checked before
        // idling.
        bridge.subscribeTopic("offers-MY")
        assertTrue("offers-MY" in topics)
        bridge.unsubscribeTopic("offers-MY")
        assertFalse("offers-MY" in topics)
        // The space breaks the topic rule of letters, digits and -_.~% only, so this subscription
        // fails.
        bridge.subscribeTopic("offers MY")
        // The success and failure lines come from task listeners posted to the main looper, so
        // they appear only after idling, in call order.
        idle()
        assertEquals(
            listOf("Success Subscribe to Topic: offers-MY", "Success to Unsubscribe from Topic: offers-MY", "Failed to subscribe from Topic: offers MY"),
            logs("FIREBASE")
        )

        // The page names the event that should receive the token. The answer is a javascript: URL
        // firing that CustomEvent with the same token CleverTap holds.
        bridge.getFCMToken("fcmToken")
        idle()
        val token = cleverTap.fcmRegistrationId!!
        assertEquals("javascript: (function() { dispatchEvent(new CustomEvent('fcmToken', { detail: {'token': '$token'} }));}) ();", web.lastLoadedUrl)
        bridge.deleteInstanceId()
        // Waits, at most 200 times 10 ms, for a fourth FIREBASE line marking the deletion; if that
        // line never comes, the test goes on anyway.
        for (i in 1..200) if (logs("FIREBASE").size < 4) Thread.sleep(10)
        bridge.getFCMToken("fcmToken")
        idle()
        // A fresh token is made after deletion, so the old one no longer appears.
        assertFalse(web.lastLoadedUrl.contains(token))
        assertTrue(bridge.isFirebaseAvailable())
    }

    @Test
    fun bridgeUpdatesCleverTapProfileAndEvents() {
        open()
        // The page's JSON is stored with four messaging flags added: email, push and sms on,
        // whatsapp off.
        bridge.updateCleverTapUserProfile("""{"Name":"Ana","Identity":"42"}""")
        assertEquals(
            mapOf("Name" to "Ana", "Identity" to "42", "MSG-email" to true, "MSG-push" to true, "MSG-sms" to true, "MSG-whatsapp" to false),
            cleverTap.profile
        )
        // Text that is not JSON leaves the profile as it was.
        bridge.updateCleverTapUserProfile("not json")
        assertEquals("Ana", cleverTap.profile["Name"])
        // Clearing turns push messaging off.
        bridge.clearCleverTapUserProfile()
        assertEquals(false, cleverTap.profile["MSG-push"])
        // Event properties are parsed from JSON and numbers keep their type, so price arrives as
        // the Double 12.5. single shows this is the only event so far.
        bridge.trackEvent("Product Viewed", """{"sku":"M1","price":12.5}""")
        assertEquals("Product Viewed" to mapOf("sku" to "M1", "price" to 12.5), cleverTap.events.single())
    }

    @Test
    fun smsCodeReachesPageOnlyWhileListening() {
        open()
        // Idling lets the retriever task's success listener run, because it is posted to the main
        // looper.
        bridge.enableOtpListener()
        idle()
        // Delivers an SMS the way the phone would: the SMS_RETRIEVED broadcast with a success
        // status and the text.
        fun sms(text: String) {
            activity.sendBroadcast(
                Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                    .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                    .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text)
            )
            idle()
        }
        sms("Your shop code is 4821.")
        // The four-digit code is dispatched as an otpReceived event on the element otp_code_1.
        assertEquals(
            "javascript: (function() { document.getElementById('otp_code_1').dispatchEvent(new CustomEvent('otpReceived', { detail: '4821' }));}) ();",
            web.lastLoadedUrl
        )
        // about:blank marks the page so that any later delivery would show. Neither the two-digit
        // code nor a code arriving after the listener is disabled may replace it.
        webView.loadUrl("about:blank")
        sms("Your code is 48.")
        bridge.disableOtpListener()
        sms("Your shop code is 1234.")
        assertEquals("about:blank", web.lastLoadedUrl)
    }

    @Test
    fun bridgeShowsAndHidesIndicatorAndClearsCache() {
        open()
        // The indicator is a dialog showing the given text in progressMessage; hiding dismisses
        // that same dialog.
        bridge.showIndicator("Saving order")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Saving order", dialog.findViewById<TextView>(R.id.progressMessage).text.toString())
        bridge.hideIndicator()
        assertFalse(dialog.isShowing)
        bridge.clearWebViewCache()
        // The cache is found cleared only after idling.
        idle()
        assertTrue(web.wasClearCacheCalled())
    }

    @Test
    fun bridgeSendsBranchEvents() {
        open()
        // A launch without a link logs no registration event. After a launch with a shop.example
        // link, the same call does, with custom_data passed through.
        bridge.sendCompleteRegistrationEvent("""{"method":"email"}""")
        assertNull(branchEvent("COMPLETE_REGISTRATION"))
        val controller = open("https://shop.example/invite")
        bridge.sendCompleteRegistrationEvent("""{"method":"email"}""")
        assertEquals("email", branchEvent("COMPLETE_REGISTRATION")!!.getJSONObject("custom_data").getString("method"))

        // The page's fields are renamed: transactionID to transaction_id, items to content_items
        // and product to product_name. Whole numbers read back as doubles, so shipping 5 gives 5.0
        // and quantity 2 gives 2.0.
        bridge.sendPurchaseEvent("""{"transactionID":"T1","currency":"MYR","revenue":25.5,"shipping":5,"tax":1.5,
            "items":[{"product":"Mug","sku":"M1","price":12.75,"quantity":2,"custom_metadata":{"color":"red"}}],"custom_data":{"coupon":"X"}}""")
        val purchase = branchEvent("PURCHASE")!!
        assertEquals(listOf("T1", "MYR"), listOf(purchase["transaction_id"], purchase["currency"]))
        assertEquals(listOf(25.5, 5.0, 1.5), listOf("revenue", "shipping", "tax").map(purchase::getDouble))
        val item = purchase.getJSONArray("content_items").getJSONObject(0)
        assertEquals(listOf("Mug", "M1", "red"), listOf(item["product_name"], item["sku"], item.getJSONObject("custom_metadata")["color"]))
        assertEquals(listOf(12.75, 2.0), listOf("price", "quantity").map(item::getDouble))
        // A malformed body logs nothing, so the newest PURCHASE is still the one above.
        bridge.sendPurchaseEvent("{")
        assertEquals(purchase.toString(), branchEvent("PURCHASE").toString())

        // The event_name "opened promo" is logged as OPENED_PROMO, in upper case with an
        // underscore. custom_data values become strings, so 7 turns into "7".
        bridge.sendCustomEvent("""{"event_name":"opened promo","custom_data":{"id":7}}""")
        assertEquals("7", branchEvent("OPENED_PROMO")!!.getJSONObject("custom_data")["id"])
        // Without event_name, the name CUSTOM_EVENT is used.
        bridge.sendCustomEvent("""{"custom_data":{}}""")
        assertNotNull(branchEvent("CUSTOM_EVENT"))
        bridge.sendViewItemEvent("""{"description":"Mug","search_query":"mug","custom_data":{}}""")
        bridge.sendViewItemsEvent("""{"description":"Mugs","search_query":"mug","custom_data":{}}""")
        bridge.sendAddPaymentInfoEvent("""{"card":"visa"}""")
        bridge.sendAddToCartEvent("""{"currency":"SGD","product":"Mug","sku":"M1","price":3,"quantity":1,"search_query":"mug","custom_metadata":{},"custom_data":{}}""")
        assertEquals("Mug", branchEvent("VIEW_ITEM")!!["description"])
        assertEquals("Mugs", branchEvent("VIEW_ITEMS")!!["description"])
        assertEquals("visa", branchEvent("ADD_PAYMENT_INFO")!!.getJSONObject("custom_data")["card"])
        assertEquals("SGD", branchEvent("ADD_TO_CART")!!.getJSONArray("content_items").getJSONObject(0)["currency"])
        // Stopping the activity logs CLOSE_APP.
        controller.stop()
        assertNotNull(branchEvent("CLOSE_APP"))
    }

    @Test
    fun pushMessagesBecomeNotificationsThatOpenTheApp() {
        // Starts the service with string extras on a MESSAGING_EVENT intent. A token extra becomes
        // onNewToken; otherwise the gcm.notification. keys form the notification and the rest form
        // the data.
        fun push(vararg extras: Pair<String, String>) {
            val intent = Intent("com.google.firebase.MESSAGING_EVENT")
            extras.forEach { intent.putExtra(it.first, it.second) }
            Robolectric.buildService(MyFirebaseInstanceService::class.java, intent).create().startCommand(0, 1)
        }
        // wzrk_pn marks a CleverTap push, whose title and text come from nt and nm.
        push("wzrk_pn" to "true", "nt" to "Sale", "nm" to "Half price")
        // A chat push takes its title from the channel name inside the sendbird JSON.
        push("sendbird" to """{"channel":{"name":"Shop chat"}}""", "message" to "Hi")
        push("gcm.notification.title" to "Order shipped", "gcm.notification.body" to "On its way")
        // A notification with a title and no body is still posted.
        push("gcm.notification.title" to "Back in stock")
        // A token push posts nothing; it only logs the new token.
        push("token" to "new-token")

        val notifications = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notifications are keyed by title, so each expected title must appear and no other may.
        val posted = shadowOf(notifications).allNotifications
            .associateBy { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
        assertEquals(setOf("Sale", "Shop chat", "Order shipped", "Back in stock"), posted.keys)
        assertEquals("On its way", posted["Order shipped"]!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping the chat notification opens MainActivity.
        val tap = shadowOf(posted["Shop chat"]!!.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(listOf("new-token"), logs("onNewToken() => TOKEN"))
    }
}

/*
 * Hosts a web dashboard in a WebView and connects it to native features: file and camera uploads,
 * location and media permission prompts, deep links, push notification clicks, SMS retrieval and
 * Branch analytics events. URLs from launch intents, new intents and notification clicks all go
 * through loadUrl, which loads only app-scheme or known-host URLs and otherwise falls back to the
 * dashboard. An upload parks the page's callback in uploadMessage or mUploadMessage and starts a
 * chooser with REQUEST_FILE_CHOOSER. onActivityResult then hands the result to
 * handleUploadMessage(s), which answer the callback and clear it. Location prompts are parked the
 * same way until onRequestPermissionsResult answers them, and branchListener sets the companion
 * flags that sendLifecycleEvent reads.
 */
package com.example.app

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.clevertap.android.sdk.CleverTapAPI
import com.clevertap.android.sdk.pushnotification.CTPushNotificationListener
import com.example.app.sms.SmsReceiver
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.branch.referral.util.BRANCH_STANDARD_EVENT
import io.branch.referral.util.BranchContentSchema
import io.branch.referral.util.BranchEvent
import io.branch.referral.util.CurrencyType

import java.io.File

import org.json.JSONObject

class MainActivity : Activity(), CTPushNotificationListener {
    /**
     * Callback from onShowFileChooser for array results; handleUploadMessages answers it and sets
     * it to null, so a non-null value means the page is still waiting for a file.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Single-URI callback from the openFileChooser overloads; onActivityResult checks it before
     * uploadMessage, so it wins when both are set.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Origin and callback parked while the location permission request is pending, and read back
     * in onRequestPermissionsResult.
     */
    private var mGeoLocationCallback: GeolocationPermissions.Callback? = null
    private var mGeoLocationRequestOrigin: String? = null
    /**
     * Target the camera is asked to write to; rebuilt on each openImageChooser call and used as a
     * fallback when the chooser returns no data.
     */
    private var mCapturedImageURI: Uri? = null
    /**
     * Lazy because getExternalFilesDir needs the activity's context; the !! throws if that call
     * returns null.
     */
    private val imageDirectory by lazy { "${getExternalFilesDir(null)!!.absolutePath}/images" }

    private lateinit var webView: WebView
    private lateinit var progressDialog: Dialog

    companion object {
        /**
         * Companion fields are shared by every instance of the activity and are written only by
         * branchListener; clickedBranchLink gates the COMPLETE_REGISTRATION event.
         */
        private var isFirstLaunch = false
        private var clickedBranchLink = false
        const val HOST_PROD = "shop.example"
        const val HOST_DEV = "192.168.18.12"
        private const val APP_URL = "https://dashboard.shop.example"
        /**
         * Request codes: the permission codes are matched in onRequestPermissionsResult and
         * REQUEST_FILE_CHOOSER in onActivityResult, so both choosers share one result path.
         */
        private const val REQUEST_FINE_LOCATION = 1003
        private const val REQUEST_CAMERA_PERMISSION = 1004
        private const val REQUEST_SELECT_FILE = 1001
        private const val REQUEST_FILE_CHOOSER = 1002

        /** The app's own hosts: shop.example and its subdomains, and the dev host in a debuggable build */
        fun isKnownHost(context: Context, host: String?): Boolean {
            // A URI with no host, such as one that failed to parse, never counts as known.
            if (host == null) return false
            // The suffix check needs the leading dot, so "m.shop.example" matches while
            // "othershop.example" and "shop.example.net" do not; the dev host matches only when
            // the app is built debuggable.
            return (host.equals(HOST_DEV, ignoreCase = true) && context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) ||
                host.equals(HOST_PROD, ignoreCase = true) ||
                host.endsWith(".$HOST_PROD", ignoreCase = true)
        }
    }

    /**
     * Order matters: stale images are cleared, the views are bound, the WebView and its clients
     * are configured, the first URL is loaded, then the interface is registered and the splash
     * reveal is scheduled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removes camera captures left over from earlier sessions; this is also the first use of
        // the lazy imageDirectory.
        deleteImageDirectory()
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.activity_main_webview)
        imgLogo = findViewById(R.id.img_logo)
        progressDialog = ProgressDialog.progressDialog(this)
        // Wide viewport with overview mode fits the page to the screen width, and textZoom 100
        // keeps page text at its own size whatever the system font scale; pinch zoom works but the
        // on-screen zoom buttons are hidden.
        webView.settings.apply {
            javaScriptEnabled = true // javascript enabled
            domStorageEnabled = true // DOM storage enabled
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = true
            allowContentAccess = true
            defaultTextEncodingName = "utf-8"
            textZoom = 100
            setSupportZoom(true)
            setGeolocationEnabled(true)
        }

        // WebView Client
        webView.webViewClient = MyWebViewClient()

        // WebChrome Client
        webView.webChromeClient = object : WebChromeClient() {

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Drops any earlier pending prompt so a later permission result cannot answer a
                // stale origin.
                mGeoLocationRequestOrigin = null
                mGeoLocationCallback = null

                // On M and above without the runtime permission, the prompt is parked and answered
                // later in onRequestPermissionsResult; below M the permission is granted at
                // install, so the prompt is answered at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    mGeoLocationRequestOrigin = origin
                    mGeoLocationCallback = callback

                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_FINE_LOCATION
                    );
                } else {
                    // A retain value of false means the WebView does not remember the answer and
                    // will prompt again next time.
                    callback!!.invoke(origin, true, false);
                }
            };


            // Grants every requested resource, such as camera or microphone, to known hosts only,
            // and denies all others.
            override fun onPermissionRequest(request: PermissionRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (isKnownHost(this@MainActivity, request.origin.host)) request.grant(request.resources) else request.deny()
                }
            }

            // Keeps the single-URI callback and always opens the image chooser, whatever
            // acceptType holds.
            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?) {
                mUploadMessage = uploadMsg;
                openImageChooser()
            }

            override fun onShowFileChooser(
                view: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Stored before dispatching because the chosen file comes back later through
                // onActivityResult.
                uploadMessage = filePathCallback

                val acceptTypes = fileChooserParams!!.acceptTypes

                if (acceptTypes[0] == "image/*") {
                    openImageChooser()
                } else if (acceptTypes[0] == ".pdf") {
                    onPdfChooser()
                } else {
                    filePathCallback.onReceiveValue(null)
                    uploadMessage = null
                }

                // Returning true tells the WebView this activity owns the callback and will call
                // onReceiveValue on it.
                return true;
            }

            // Delegates with an empty accept type, which the two-argument version ignores anyway.
            fun openFileChooser(uploadMsg: ValueCallback<Uri>?) {
                openFileChooser(uploadMsg!!, "")
            }

            override fun openFileChooser(
                uploadMsg: ValueCallback<Uri>?,
                acceptType: String?,
                capture: String?
            ) {
                openFileChooser(uploadMsg!!, acceptType)
            }
        }

        // Loads the launch intent's data URI through the host filter, or the dashboard when there
        // is none.
        handleIntent(intent)
        // Exposes the interface object to page scripts under the name NativeHandler; it is given
        // this activity and the WebView.
        webView.addJavascriptInterface(JavaScriptInterface(this, webView), "NativeHandler")

        // Hide the splash logo and show the web view after a short delay
        Thread {
            // The background thread only posts; the Handler runs the swap on the main looper after
            // 2500 ms, because views may only be touched on the UI thread.
            Handler(Looper.getMainLooper()).postDelayed({
                imgLogo.visibility = View.INVISIBLE
                webView.visibility = View.VISIBLE
            }, 2500)
        }.start()
    }

    /**
     * Every URI goes through loadUrl, so a link to an unknown host opens the dashboard rather than
     * the linked page.
     */
    private fun handleIntent(intent: Intent?) {
        val uri = intent?.data

        if (uri != null) {
            loadUrl(uri.toString())
        } else {
            webView.loadUrl(APP_URL)
        }
    }

    /**
     * Runs on every start: the Branch session is set up from the current intent's data, the FCM
     * token is forwarded to CleverTap, and this activity receives notification click payloads.
     */
    override fun onStart() {
        super.onStart()

        Branch.sessionBuilder(this).withCallback(branchListener)
            .withData(intent?.data)
            .init()

        // A listener registered with the activity as scope is removed when the activity stops, so
        // a token that arrives late is not delivered to a stopped activity.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(
            this,
            object : OnSuccessListener<InstanceIdResult?> {
                override fun onSuccess(instanceIdResult: InstanceIdResult?) {
                    val deviceToken = instanceIdResult!!.token

                    CleverTapAPI.getDefaultInstance(applicationContext)
                        ?.pushFcmRegistrationId(deviceToken, true)
                }
            })

        CleverTapAPI.getDefaultInstance(applicationContext)
            ?.setCTPushNotificationListener(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Replaces the stored intent so Branch's reInit and later getIntent calls see the new link
        // rather than the launch one.
        setIntent(intent)

        Branch.sessionBuilder(this)
            .withCallback(branchListener)
            .reInit()

        if (intent != null) {
            val intentHost = intent.data?.host

            // Only known hosts are loaded here, so a "shopapp:" URI or a URI without a host leaves
            // the current page as it is, unlike in onCreate.
            if (isKnownHost(this, intentHost)) {
                handleIntent(intent)
            }
        }
    }

    override fun onStop() {
        // Logged before super.onStop, while the activity is still in the started state.
        BranchEvent("CLOSE_APP").logEvent(this)

        super.onStop()
    }

    override fun onDestroy() {
        // Unregisters the receiver that startSmsListener last registered, if any.
        registeredSmsReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    /**
     * The page's open dialog count decides what Back does; because evaluateJavascript is
     * asynchronous, the choice is made inside its callback.
     */
    override fun onBackPressed() {
        if (this::webView.isInitialized) {
            webView.evaluateJavascript(
                "(function() { return document.getElementsByClassName('q-dialog').length })();",
                object : ValueCallback<String> {
                    override fun onReceiveValue(s: String) {
                        var numberOfDialog = 0
                        try {
                            // The result arrives as a JSON string, such as "2"; anything
                            // non-numeric, such as "null", keeps the count at 0.
                            numberOfDialog = s.toInt()
                        } catch (e: NumberFormatException) {
                        }
                        if (numberOfDialog > 0) {
                            // With a dialog open, a 'backbutton' event is sent to the page instead
                            // of navigating, leaving the page to close its own dialog.
                            webView.evaluateJavascript(
                                "(function() { document.dispatchEvent(new Event('backbutton')); })();",
                                { }
                            )
                        } else if (webView.canGoBack()) {
                            webView.goBack()
                        } else {
                            super@MainActivity.onBackPressed()
                        }
                    }
                })
        } else {
            // Back pressed before onCreate has bound the WebView gets the default behaviour.
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        if (requestCode == REQUEST_FILE_CHOOSER) {

            // A result that arrives when no page is waiting is dropped.
            if (mUploadMessage == null && uploadMessage == null) {
                return
            }

            // When both callbacks are set, only the single-URI one is answered.
            if (mUploadMessage != null) {
                handleUploadMessage(requestCode, resultCode, intent)
            } else if (uploadMessage != null) {
                handleUploadMessages(requestCode, resultCode, intent)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //check for Camera permissions
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Any denial sends a synthetic cancel through onActivityResult, so the waiting page
            // callback receives null and is cleared.
            for (permission in grantResults) {
                if (permission == PackageManager.PERMISSION_DENIED) {
                    onActivityResult(REQUEST_FILE_CHOOSER, RESULT_CANCELED, null) // the page's file input gets nothing
                    return //denied
                }
            }
            //allowed
            openImageChooser()
        }

        if (requestCode == REQUEST_FINE_LOCATION) {
            for (permission in grantResults) {
                if (permission == PackageManager.PERMISSION_DENIED) {
                    // The safe call covers a result that arrives when no prompt is parked.
                    mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, false, false)
                    return //denied
                }
            }
            //allowed
            mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, true, false)
        }
    }

    /**
     * Check for the Camera Permission
     * @return - true if the Camera permission is already granted,
     * otherwise requests it from the user and returns false
     */
    private fun isCameraGranted(): Boolean {
        return if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            //already granted
            true
        } else {
            //ask for the permission
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA_PERMISSION
            )
            // Callers stop on false; once the user grants it, onRequestPermissionsResult reopens
            // the image chooser.
            false
        }
    }

    /**
     * Opens the Image Chooser
     * offering both a gallery pick and a camera capture; a captured
     * image is written to the image directory
     */
    private fun openImageChooser() {
        // Without camera permission the page callback stays pending until the permission result
        // either reopens this chooser or cancels the upload.
        if (!isCameraGranted()) {
            return
        }
        try {
            val folder = File(imageDirectory)
            if (!folder.exists()) {
                folder.mkdirs()
            }
            // Names use the current time in milliseconds, as in IMG_<millis>.jpg, so successive
            // captures do not overwrite each other.
            val imageName: String = "IMG_${System.currentTimeMillis()}.jpg";
            val imageFile = File(folder, imageName)
            mCapturedImageURI = Uri.fromFile(imageFile)

            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI)

            //camera permission granted
            val pickIntent = Intent(Intent.ACTION_GET_CONTENT)
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE)
            pickIntent.type = "image/*"

            val pickTitle = "Image Chooser"
            val chooserIntent = Intent.createChooser(pickIntent, pickTitle)
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                arrayOf<Parcelable>(captureIntent)
            )

            startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onPdfChooser() {
        try {
            // Uses the same request code as the image chooser, so its result goes to the same
            // upload handlers.
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "application/pdf"
            startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                REQUEST_FILE_CHOOSER
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles the chooser result for the single-file upload callback
     */
    private fun handleUploadMessage(requestCode: Int, resultCode: Int, intent: Intent?) {
        // A cancel gives null; on RESULT_OK the returned data URI is used, or the camera target
        // when a capture returned no data.
        var result: Uri? = null
        try {
            if (resultCode != RESULT_OK) {
                result = null
            } else {
                // retrieve from the private variable if the intent carries no data
                result = intent?.data ?: mCapturedImageURI
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Clearing after answering lets the page start another upload.
        mUploadMessage!!.onReceiveValue(result)
        mUploadMessage = null
    }

    /**
     * Builds the array for onShowFileChooser callbacks; anything other than RESULT_OK leaves
     * results null, which the page receives as a cancelled pick.
     */
    private fun handleUploadMessages(requestCode: Int, resultCode: Int, intent: Intent?) {
        var results: Array<Uri>? = null
        try {
            if (resultCode == RESULT_OK) {
                if (intent == null) {
                    //if there is not data, then we may have taken a photo
                    results = arrayOf(mCapturedImageURI!!)
                } else {

                    val dataString = intent.dataString
                    val clipData = intent.clipData
                    // A multi-select, for example three gallery images, comes back as clipData
                    // with three items and gives three URIs.
                    if (clipData != null) {
                        results = Array(
                            clipData.itemCount
                        ) {
                            val item = clipData.getItemAt(it)
                            item.uri
                        }
                    }
                    // When the intent also carries a dataString, that single URI replaces any
                    // clipData list.
                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString))
                    } else if (clipData == null) {
                        val capturedImageFile = File(mCapturedImageURI!!.path!!)
                        if (capturedImageFile.exists() && capturedImageFile.length() > 0) {
                            results = arrayOf(mCapturedImageURI!!)
                        } else {
                            results = null
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        uploadMessage!!.onReceiveValue(results)
        uploadMessage = null
    }

    /**
     * Deletes only the directory's direct entries; the directory itself is kept.
     */
    private fun deleteImageDirectory() {
        val dir = File(imageDirectory)
        if (dir.exists()) {
            dir.list().forEach {
                File(dir, it).delete()
            }
        }
    }

    private lateinit var imgLogo: ImageView
    private var registeredSmsReceiver: SmsReceiver? = null
    /**
     * Starts the Play Services SMS Retriever; on success a fresh SmsReceiver is registered for the
     * SMS_RETRIEVED action, and a failure is ignored.
     */
    fun startSmsListener() {
        val mClient: SmsRetrieverClient = SmsRetriever.getClient(this)
        val task = mClient.startSmsRetriever()
        val smsReceiver = SmsReceiver()

        task.addOnSuccessListener(object : OnSuccessListener<Void?> {
            override fun onSuccess(aVoid: Void?) {
                val intentFilter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                // Unregisters the previous receiver before replacing it, so at most one is
                // registered at a time; the last one stays until the next call or onDestroy.
                registeredSmsReceiver?.let { unregisterReceiver(it) }
                registeredSmsReceiver = smsReceiver
                this@MainActivity.registerReceiver(smsReceiver, intentFilter)
            }
        })

        task.addOnFailureListener { _ -> }
    }

    fun showDialog(message: String) {
        // The single dialog from onCreate is reused; its text is updated even when it is already
        // showing.
        progressDialog.findViewById<TextView>(R.id.progressMessage).text = message
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    fun clearWebViewCache() {
        webView.clearCache(true)
    }

    fun hideDialog() {
        // hide keeps the dialog instance so showDialog can show it again.
        progressDialog.hide()
    }

    fun sendStandardEvent(event: BRANCH_STANDARD_EVENT, payload: JSONObject) {
        val standardEvent = BranchEvent(event)

        // Every value is turned into a string, for example {"step":2} adds "step" = "2"; a key
        // whose read fails is skipped.
        payload.keys().forEach {
            try {
                val value = payload.get(it).toString()
                standardEvent.addCustomDataProperty(it, value)
            } catch (e: Exception) {
            }
        }

        standardEvent.logEvent(this)
    }

    fun sendLifecycleEvent(event: BRANCH_STANDARD_EVENT, payload: JSONObject) {
        // COMPLETE_REGISTRATION is logged only when branchListener reported a click on a Branch
        // link; every other event is always logged.
        if (event == BRANCH_STANDARD_EVENT.COMPLETE_REGISTRATION) {
            if (!clickedBranchLink) return
        }

        val lifecycleEvent = BranchEvent(event)

        payload.keys().forEach {
            try {
                val value = payload.get(it).toString()
                lifecycleEvent.addCustomDataProperty(it, value)
            } catch (e: Exception) {

            }
        }

        lifecycleEvent.logEvent(this)
    }

    fun sendContentEvent(event: BRANCH_STANDARD_EVENT, payload: JSONObject) {
        try {
            val contentEvent = BranchEvent(event)

            // A missing or non-string description or search_query becomes an empty string.
            contentEvent.setDescription((payload.opt("description") as? String) ?: "")
            contentEvent.setSearchQuery((payload.opt("search_query") as? String) ?: "")

            // getJSONObject throws when custom_data is missing or is not an object, and the outer
            // catch then drops the whole event unlogged.
            val customData = payload.getJSONObject("custom_data");
            customData.keys().forEach {
                try {
                    contentEvent.addCustomDataProperty(it, customData.get(it).toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            contentEvent.logEvent(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendCustomEvent(payload: JSONObject) {
        try {
            var eventName = (payload.opt("event_name") as? String) ?: "CUSTOM_EVENT"
            // Name normalisation, for example "add coupon" becomes "ADD_COUPON"; a missing name
            // gives CUSTOM_EVENT.
            eventName = eventName.replace(" ", "_")
            eventName = eventName.toUpperCase()
            val event = BranchEvent(eventName)
            val customData = payload.getJSONObject("custom_data")
            customData.keys().forEach {
                try {
                    event.addCustomDataProperty(it, customData.get(it).toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            event.logEvent(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendAddToCartEvent(payload: JSONObject) {
        try {
            val item = BranchUniversalObject()
            var currency: CurrencyType? = null
            // Only "MYR" and "SGD" map to a currency and other codes leave it null; a non-string
            // value throws and the outer catch drops the event.
            when (payload.opt("currency") as String?) {
                "MYR" -> {
                    currency = CurrencyType.MYR
                }
                "SGD" -> {
                    currency = CurrencyType.SGD
                }
            }

            item.contentMetadata.setContentSchema(BranchContentSchema.COMMERCE_PRODUCT)
            item.contentMetadata.productName = (payload.opt("product") as? String) ?: ""
            item.contentMetadata.sku = (payload.opt("sku") as? String) ?: ""
            // Only JSON numbers count, so a price of 12 gives 12.0, while the string "12" or a
            // missing price gives 0.0.
            item.contentMetadata.price = ((payload.opt("price") as? Number) ?: 0).toDouble()
            item.contentMetadata.quantity = ((payload.opt("quantity") as? Number) ?: 0).toDouble()
            item.contentMetadata.currencyType = currency

            // custom_metadata is required and is stored on the product itself, apart from the
            // event-level custom_data below.
            val customMetadata = payload.getJSONObject("custom_metadata")
            customMetadata.keys().forEach {
                try {
                    val value = customMetadata.get(it).toString()
                    item.contentMetadata.customMetadata.put(it, value)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val event = BranchEvent(BRANCH_STANDARD_EVENT.ADD_TO_CART)
            event.setSearchQuery((payload.opt("search_query") as? String) ?: "")
            event.addContentItems(item)

            val customData = payload.getJSONObject("custom_data")
            customData.keys().forEach {
                try {
                    event.addCustomDataProperty(it, customData.get(it).toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            event.logEvent(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendPurchaseEvent(payload: JSONObject) {
        try {
            val items = ArrayList<BranchUniversalObject>()

            // items is required; one entry without a custom_metadata object throws and drops the
            // whole purchase event.
            val payloadItems = payload.getJSONArray("items")

            val length = payloadItems.length()

            for (i in 0 until length) {
                val payloadItem = payloadItems.getJSONObject(i)

                val item = BranchUniversalObject()

                item.contentMetadata.setContentSchema(BranchContentSchema.COMMERCE_PRODUCT)
                item.contentMetadata.productName = (payloadItem.opt("product") as? String) ?: ""
                item.contentMetadata.sku = (payloadItem.opt("sku") as? String) ?: ""
                item.contentMetadata.price = ((payloadItem.opt("price") as? Number) ?: 0).toDouble()
                item.contentMetadata.quantity = ((payloadItem.opt("quantity") as? Number) ?: 0).toDouble()

                val customMetadata = payloadItem.getJSONObject("custom_metadata")
                customMetadata.keys().forEach {
                    try {
                        val value = customMetadata.get(it).toString()
                        item.contentMetadata.customMetadata.put(it, value)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                items.add(item)
            }

            val event = BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
            var currency: CurrencyType? = null

            when (payload.opt("currency") as String?) {
                "MYR" -> {
                    currency = CurrencyType.MYR
                }
                "SGD" -> {
                    currency = CurrencyType.SGD
                }
            }

            // Missing transactionID becomes an empty string, and missing revenue, shipping or tax
            // become 0.0.
            event.setTransactionID((payload.opt("transactionID") as? String) ?: "")
                .setCurrency(currency)
                .setRevenue(((payload.opt("revenue") as? Number) ?: 0).toDouble())
                .setShipping(((payload.opt("shipping") as? Number) ?: 0).toDouble())
                .setTax(((payload.opt("tax") as? Number) ?: 0).toDouble())
                .addContentItems(items)

            val customData = payload.getJSONObject("custom_data")
            customData.keys().forEach {
                try {
                    event.addCustomDataProperty(it, customData.get(it).toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            event.logEvent(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNotificationClickedPayloadReceived(payload: HashMap<String, Any>?) {
        // The deep link is read from the "wzrk_dl" key; a missing or non-string value ends the
        // call without loading anything.
        val deepLink = payload?.get("wzrk_dl") as? String ?: return
        Log.i("CT_DEEP_LINK", deepLink)
        loadUrl(deepLink)
    }

    // Only app links and known hosts are loaded; anything else falls back to the dashboard
    private fun loadUrl(url: String) {
        if (url.startsWith("shopapp:") || isKnownHost(this, Uri.parse(url).host)) {
            webView.loadUrl(url)
        } else {
            webView.loadUrl(APP_URL)
        }
    }

    /**
     * One listener object shared by onStart and onNewIntent; it only writes the companion flags.
     */
    object branchListener : Branch.BranchReferralInitListener {
        override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
            if (error == null) {
                Log.i("BRANCH SDK", referringParams.toString())

                try {
                    // get throws when a key is absent, so if "+is_first_session" is missing
                    // neither flag is changed, and both keep their earlier values.
                    isFirstLaunch = (referringParams?.get("+is_first_session") as? Boolean) ?: false
                    clickedBranchLink = (referringParams?.get("+clicked_branch_link") as? Boolean) ?: false
                } catch (e: Exception) { }
            } else {
                Log.e("BRANCH SDK", error.message)
            }
        }
    }

    /**
     * Builds a dialog that Back cannot dismiss, with a transparent window background so only the
     * inflated layout is visible.
     */
    class ProgressDialog {
        companion object {
            fun progressDialog(context: Context): Dialog {
                val progressDialog = Dialog(context)
                val contentView: View = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
                progressDialog.setContentView(contentView)
                progressDialog.setCancelable(false)
                progressDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                return progressDialog
            }
        }
    }
}

// Stand-in for the Branch SDK's sessions, whose attribution is done on Branch's servers. A session is opened
// here: "+is_first_session" is true for the first session of this install, "+clicked_branch_link" true when
// the session was opened with a link (given by withData, else the activity's intent). The callback runs on the
// main thread, with an error when getAutoInstance was never called.
package io.branch.referral

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject

class BranchError(val message: String)

class Branch private constructor() {
    interface BranchReferralInitListener {
        fun onInitFinished(referringParams: JSONObject?, error: BranchError?)
    }

    class InitSessionBuilder internal constructor(private val activity: Activity) {
        private var callback: BranchReferralInitListener? = null
        private var data: Uri? = null

        fun withCallback(callback: BranchReferralInitListener) = apply { this.callback = callback }

        fun withData(data: Uri?) = apply { this.data = data }

        fun init() {
            if (instance == null) return finish(null, BranchError("Branch instance is not created: call getAutoInstance first"))
            val link = data ?: activity.intent?.data
            val prefs = activity.getSharedPreferences("branch", Context.MODE_PRIVATE)
            val params = JSONObject()
                .put("+is_first_session", !prefs.getBoolean("installed", false))
                .put("+clicked_branch_link", link != null)
            link?.let { params.put("~referring_link", it.toString()) }
            prefs.edit().putBoolean("installed", true).apply()
            log("session: $params")
            finish(params, null)
        }

        private fun finish(params: JSONObject?, error: BranchError?) {
            Handler(Looper.getMainLooper()).post { callback?.onInitFinished(params, error) }
        }

        fun reInit() = init()
    }

    companion object {
        private var instance: Branch? = null
        private var logging = false

        @JvmStatic
        fun enableLogging() {
            logging = true
        }

        @JvmStatic
        @Synchronized
        fun getAutoInstance(context: Context) = instance ?: Branch().also { instance = it }

        @JvmStatic
        fun sessionBuilder(activity: Activity) = InitSessionBuilder(activity)

        internal fun log(message: String) {
            if (logging) Log.i("BranchSDK", message)
        }
    }
}

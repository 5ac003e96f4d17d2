// Stand-in for Google Play services' SMS Retriever API, which needs Play services on a phone. Starting the
// retriever succeeds at once; the phone's part, delivering an SMS, is the broadcast
// com.google.android.gms.auth.api.phone.SMS_RETRIEVED carrying EXTRA_STATUS and EXTRA_SMS_MESSAGE.
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.tasks.Task

object SmsRetriever {
    const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"

    @JvmStatic
    fun getClient(context: Context) = SmsRetrieverClient(context)
}

class SmsRetrieverClient(val context: Context) {
    fun startSmsRetriever(): Task<Void?> = Task.forResult(null)
}

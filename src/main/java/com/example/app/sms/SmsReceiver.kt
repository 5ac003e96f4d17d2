package com.example.app.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.regex.Pattern

class SmsReceiver : BroadcastReceiver() {
    /**
     * Number of digits the code must have, used in the match pattern.
     */
    private val otpLength = 4

    companion object {
        private const val TAG = "SmsReceiver"
        /**
         * Shared by every receiver instance; the app binds and unbinds it.
         */
        private var smsListener: SmsListener? = null

        /**
         * Called from app that uses SMS retrieval API to bind SmsListener
         *
         * @param listener SMS Listener
         */
        fun bindSmsListener(listener: SmsListener?) {
            smsListener = listener
        }

        /**
         * Called from app that uses SMS retrieval API to unbind SmsListener
         */
        fun unbindSmsListener() {
            smsListener = null
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing intent is ignored rather than treated as an error.
        if (intent == null)
            return

        val extras = intent.extras!!
        val status = extras.get(SmsRetriever.EXTRA_STATUS) as Status

        when (status.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                // Get SMS message contents
                val message = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String

                // Extract one-time code from the message and pass it to the listener
                val otp = getOtpFromMessage(message)

                // Only a found, non-empty code reaches the listener; messages without four digits
                // are just logged.
                otp?.let {
                    if (it.isNotEmpty()) {
                        smsListener?.messageReceived(otp)
                    }
                }

                Log.d(TAG, "SMS message received.")
            }
            CommonStatusCodes.TIMEOUT ->
                Log.d(TAG, "Timeout.")

            else ->
                Log.d(TAG, "Unknown status.")
        }
    }

    /**
     * @param message SMS message text
     * @return extracted OTP
     */
    private fun getOtpFromMessage(message: String): String? {
        // Takes the first four consecutive digits anywhere in the text, so "Code 123456" yields
        // "1234".
        val matcher = Pattern.compile("(|^)\\d{$otpLength}").matcher(message)
        return if (matcher.find()) {
            matcher.group(0)
        } else null
    }
}

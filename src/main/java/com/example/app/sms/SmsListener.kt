/*
 * Callback through which SmsReceiver passes on a code found in a retrieved SMS.
 */
package com.example.app.sms

interface SmsListener {
    /**
     * SmsReceiver passes the first run of four digits in the message.
     */
    fun messageReceived(extractedOtp:String)
}

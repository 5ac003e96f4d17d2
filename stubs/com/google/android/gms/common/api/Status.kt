// Stand-in for Google Play services' common API: the status codes and a Status that travels in an Intent extra.
package com.google.android.gms.common.api

import java.io.Serializable

object CommonStatusCodes {
    const val SUCCESS = 0
    const val TIMEOUT = 15
}

class Status(val statusCode: Int) : Serializable

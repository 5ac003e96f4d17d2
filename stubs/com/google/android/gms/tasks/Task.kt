// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks), which needs Play services
// on a phone: a Task that is already done, with a result or an exception. Listeners run on the main thread.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {
    companion object {
        fun <T> forResult(result: T) = Task(result, null)
        fun <T> forException(exception: Exception) = Task<T>(null, exception)
    }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (exception == null) Handler(Looper.getMainLooper()).post { listener.onSuccess(result as T) }
        return this
    }

    fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<T>) = addOnSuccessListener(listener)

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { Handler(Looper.getMainLooper()).post { listener.onFailure(it) } }
        return this
    }
}

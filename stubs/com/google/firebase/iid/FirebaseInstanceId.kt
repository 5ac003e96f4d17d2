// Stand-in for Firebase Instance ID, which needs Google's servers: the token is made here once and kept
// until deleteInstanceId, after which a new one is made.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import java.util.UUID

class InstanceIdResult(val token: String)

class FirebaseInstanceId private constructor() {
    private var token: String? = null

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }

    val instanceId: Task<InstanceIdResult>
        @Synchronized get() = Task.forResult(InstanceIdResult(token ?: UUID.randomUUID().toString().also { token = it }))

    @Synchronized
    fun deleteInstanceId() {
        token = null
    }
}

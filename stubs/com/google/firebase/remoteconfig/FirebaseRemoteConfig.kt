// Stand-in for Firebase Remote Config: serves only the defaults the app sets (each call adds to them, as no
// fetched values exist to stand for the rest); fetch brings nothing new.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

class FirebaseRemoteConfig internal constructor() {
    private val values = HashMap<String, String>()

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        synchronized(values) {
            for ((key, value) in defaults) values[key] = value.toString()
        }
        return Tasks.forResult(null)
    }

    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> = Tasks.forResult(null)

    /**
     * Always false, because nothing is fetched; the real call returns true when fetched values
     * were activated.
     */
    fun activate(): Task<Boolean> = Tasks.forResult(false)

    fun getKeysByPrefix(prefix: String): Set<String> = synchronized(values) { values.keys.filter { it.startsWith(prefix) }.toSet() }

    fun getString(key: String): String = synchronized(values) { values[key] ?: "" }

    internal companion object {
        val instance = FirebaseRemoteConfig()
    }
}

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance

// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging, which
// needs Google Play services: one instance holding the push token that deleteToken removes.
package com.google.firebase.messaging

import java.util.UUID

class FirebaseMessaging private constructor() {
    private var token: String? = UUID.randomUUID().toString()

    /**
     * Returns nothing, where the real method returns a Task.
     */
    fun deleteToken() {
        token = null
    }

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}

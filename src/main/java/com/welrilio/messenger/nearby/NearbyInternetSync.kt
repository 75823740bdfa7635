/*
 * Represents one internet sync pass that reports success as a Boolean. create builds the relay
 * implementation by reflection and passes it the application context instead of the caller's
 * context.
 */
package com.welrilio.messenger.nearby

import android.content.Context
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.network.DirectEncryption
import kotlin.jvm.functions.Function3

fun interface NearbyInternetSync {
    fun run(): Boolean

    /**
     * The constructor lookup needs this exact parameter list. The Kotlin lambda type is a
     * Function3 at runtime, and a missing class or mismatched signature throws from create.
     */
    companion object {
        // The implementation is loaded by class name.
        fun create(
            context: Context,
            database: MessageDatabase,
            encryption: DirectEncryption,
            owner: String,
            server: String,
            request: (String, String, String) -> String,
        ): NearbyInternetSync = Class.forName("com.welrilio.messenger.nearby.relay.SealedInternetSyncImpl")
            .getConstructor(
                Context::class.java,
                MessageDatabase::class.java,
                DirectEncryption::class.java,
                String::class.java,
                String::class.java,
                Function3::class.java,
            )
            .newInstance(context.applicationContext, database, encryption, owner, server, request) as NearbyInternetSync
    }
}

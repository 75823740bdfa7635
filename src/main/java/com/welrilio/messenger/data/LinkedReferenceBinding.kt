/*
 * An immutable value holding a version, context and chat IDs, a revision, accounts and a
 * same-server flag.
 */
package com.welrilio.messenger.data

data class LinkedReferenceBinding(
    val version: Int,
    val context: String,
    val chat: String,
    val nativeContext: String,
    val revision: Long,
    val accounts: Set<String>,
    val sameServer: Boolean
)

/*
 * Bundles a sequence string, message id, sender, digest and raw wire bytes.
 */
package com.welrilio.messenger.network

internal data class Incoming(
    val seq: String,
    val id: String,
    val sender: String,
    val digest: String,
    val wire: ByteArray,
)

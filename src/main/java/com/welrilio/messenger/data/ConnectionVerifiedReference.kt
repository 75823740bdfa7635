/*
 * Lets a ChatRepository's connectionVerified call be passed around and run later as a no-argument
 * function.
 */
package com.welrilio.messenger.data

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ChatRepository.connectionVerified on the given receiver.
@Suppress("ClassName")
private class ConnectionVerifiedReference(
    receiver: Any?
) : FunctionReferenceImpl(
    0,
    receiver,
    ChatRepository::class.java,
    "connectionVerified",
    "connectionVerified()V",
    0
), () -> Any? {
    /**
     * Casts the stored receiver on each call, so a receiver that is not a ChatRepository throws
     * ClassCastException here.
     */
    override fun invoke() {
        (receiver as ChatRepository).connectionVerified()
    }
}

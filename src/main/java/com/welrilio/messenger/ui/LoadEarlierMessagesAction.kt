/*
 * Bound reference to ChatViewModel.loadEarlierMessages; invoke casts the stored receiver to
 * ChatViewModel and calls it.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class LoadEarlierMessagesAction(receiver: Any?) : FunctionReferenceImpl(
    /* arity = */ 0,
    /* receiver = */ receiver,
    /* owner = */ ChatViewModel::class.java,
    /* name = */ "loadEarlierMessages",
    /* signature = */ "loadEarlierMessages()V",
    /* flags = */ 0
), Function0<Any?> {
    /**
     * A receiver that is not a ChatViewModel throws ClassCastException here.
     */
    override fun invoke() {
        (receiver as ChatViewModel).loadEarlierMessages()
    }
}

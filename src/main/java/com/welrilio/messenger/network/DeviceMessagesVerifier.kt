/*
 * Implements the contact trust verifier by handing roster signature checks to the link store.
 */
package com.welrilio.messenger.network

internal class DeviceMessagesVerifier(
    private val store: AndroidBrowserLinkStore,
) : BrowserContactTrust.Verifier {
    override fun roster(
        binding: ByteArray,
        pinnedRoot: ByteArray,
        signature: ByteArray,
    ) = store.verifyPinnedRoster(
        binding,
        pinnedRoot,
        signature,
    )

    /**
     * Bridge verification is not supported here: every call throws IllegalStateException instead
     * of checking anything.
     */
    override fun bridge(
        binding: ByteArray,
        pinnedKey: ByteArray,
        signature: ByteArray,
    ): Unit =
        throw IllegalStateException("unexpected_backlog_bridge")
}

/*
 * Bundles the seven inputs SendHistoryFlow.authorize needs into a no-argument function, so the
 * history authorization can be triggered later by whoever holds it.
 */
package com.welrilio.messenger.network

private class SendHistorySaved(
    private val checkAccess: () -> Unit,
    private val document: ByteArray,
    private val store: AndroidBrowserLinkStore,
    private val encryption: DirectEncryption,
    private val request: BrowserHistoryArchive.Request,
    private val review: BrowserHistoryReview,
    private val controller: BrowserLinkController,
) : () -> Unit {
    /**
     * Each stored field is forwarded by name and unchanged, so the callback and document reach the
     * flow exactly as constructed.
     */
    override fun invoke() {
        SendHistoryFlow.authorize(
            checkAccess = checkAccess,
            document = document,
            store = store,
            encryption = encryption,
            request = request,
            review = review,
            controller = controller,
        )
    }
}

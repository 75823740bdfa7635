/*
 * Captures the same seven inputs as SendHistorySaved and defers one SendHistoryFlow.authorize call
 * until invoked; only the class name differs.
 */
package com.welrilio.messenger.network

private class SendHistorySnapshot(
    private val checkAccess: () -> Unit,
    private val document: ByteArray,
    private val store: AndroidBrowserLinkStore,
    private val encryption: DirectEncryption,
    private val request: BrowserHistoryArchive.Request,
    private val review: BrowserHistoryReview,
    private val controller: BrowserLinkController,
) : () -> Unit {
    /**
     * Calling it twice repeats the authorization, since nothing here records that it already ran.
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

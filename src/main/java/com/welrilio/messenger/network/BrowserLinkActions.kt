/*
 * Operations behind browser linking: reviewing and approving a scanned code, cancelling, listing
 * and revoking devices; historyActions is null unless overridden.
 */
package com.welrilio.messenger.network

interface BrowserLinkActions {
    val origin: String
    suspend fun review(code: String): BrowserLinkQr.Review
    suspend fun approve(review: BrowserLinkQr.Review)
    suspend fun cancelPendingApproval(deviceId: String)
    suspend fun load(): List<BrowserLinkedDevice>
    suspend fun revoke(device: BrowserLinkedDevice)
    val historyActions: BrowserHistoryActions? get() = null
}

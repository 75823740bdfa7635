/*
 * A pending history request shown for review, exposing its time range and QR origin.
 */
package com.welrilio.messenger.network

class BrowserHistoryReview internal constructor(
    internal val request: BrowserHistoryArchive.Request,
    internal val qr: BrowserHistoryArchive.Qr,
    val contact: String,
    val browser: String
) {
    val from: Long get() = request.from
    val to: Long get() = request.to
    val origin: String get() = qr.origin
}

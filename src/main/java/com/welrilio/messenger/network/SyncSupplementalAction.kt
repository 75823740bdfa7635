/*
 * Runs two optional sync steps, nearby internet and then browser sync, calling the checkpoint
 * before each, and reports whether either one changed anything. The nearby step runs only when the
 * stored setting is "2". When there is no browser sync, the nearby result is returned directly.
 * Failures during browser sync are recorded and wrapped, unless they are cancellation,
 * authentication or revocation errors.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.socialValue
import java.util.concurrent.CancellationException

internal class SyncSupplementalAction(
    private val transport: SocialMessageTransport,
    private val checkpoint: suspend () -> Unit
) {
    suspend fun run(): Boolean {
        checkpoint()
        // Any other setting value, or a missing nearbyInternet, counts as no nearby update.
        val nearbyUpdated = if (transport.database.socialValue("nearby-sealed-mailbox-supported") == "2") {
            transport.nearbyInternet?.run() ?: false
        } else {
            false
        }
        checkpoint()
        val browserUpdated = try {
            // The checkpoint is also handed to browser sync, so it can call it while it runs.
            transport.browserSync?.run(checkpoint) ?: return nearbyUpdated
        } catch (e: CancellationException) {
            // This is caught first so that cancellation is neither recorded nor wrapped as an
            // incomplete sync.
            throw e
        } catch (e: Exception) {
            // Authentication and revocation errors propagate unchanged; anything else is recorded and wrapped.
            if (e is TransportException && (e.authenticationRequired || e.errorCode == "device_revoked")) {
                throw e
            }
            SyncDiagnostics.record(transport.database.applicationContext, "browser-sync", e)
            throw TransportException(
                "Device synchronization incomplete",
                true,
                errorCode = "browser_sync_incomplete",
                cause = e
            )
        }
        // Both flags are already computed here, so, for example, false or true returns true.
        return nearbyUpdated or browserUpdated
    }
}

/*
 * Runs one refill pass under a vault lease: it submits the helper if there is one, then walks up
 * to four distinct routes and submits the batch of the first enabled route. check runs before each
 * step and calls current and then vault.checkRefill, so either can end the pass by throwing. The
 * lease is finished with true on a normal return and with false on any throw.
 */
package com.welrilio.messenger.nearby.relay

import java.util.concurrent.CancellationException

internal class SealedRefill(
    private val vault: SealedCredentialVault,
    private val credentials: SealedCredentials,
    private val access: SealedCredentialVault.Access,
) {
    data class Result(
        val helper: Boolean = false,
        val batch: Boolean = false,
        val examined: Int = 0,
    )

    fun runOnce(current: () -> Unit = {}): Result {
        current()
        // Without a lease nothing runs, and an all-default Result is returned.
        val lease = vault.claimRefill() ?: return Result()
        val check = {
            current()
            vault.checkRefill(lease)
        }
        var result = Result()
        var committed = false
        try {
            check()
            val helper = vault.refillHelper(lease)
            if (helper != null) credentials.submitHelper(helper, check)
            val seen = linkedSetOf<String>()
            var examined = 0
            while (examined < 4) {
                check()
                val route = vault.nextRefillRoute(lease) ?: break
                // A repeated route key stops the walk, so routes a, b, a give examined = 2.
                if (!seen.add(route.key())) break
                examined += 1
                // An access error counts the route as disabled once check() has run, while
                // cancellation is rethrown.
                val enabled = try {
                    access.current(route) { true }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    check()
                    false
                }
                if (!enabled) continue
                val batch = vault.refillBatch(lease, route) ?: continue
                credentials.submitBatch(batch, route, check)
                result = Result(helper != null, true, examined)
                committed = true
                break
            }
            check()
            if (!committed) {
                result = Result(helper != null, false, examined)
            }
        } catch (error: Throwable) {
            // Errors from finishing are swallowed, so the original error propagates.
            runCatching { vault.finishRefill(lease, false) }
            throw error
        }
        runCatching { vault.finishRefill(lease, true) }
        return result
    }
}

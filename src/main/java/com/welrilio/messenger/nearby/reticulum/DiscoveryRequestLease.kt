/*
 * Keeps ownership of at most one live request created by `create` and registered through `add`.
 * `replace` swaps in a new request before letting go of the old one, and `close` unregisters
 * whatever is still owned. After any failed swap the lease accepts only `close`.
 */
package com.welrilio.messenger.nearby.reticulum

internal class DiscoveryRequestLease<T>(
    private val create: () -> T,
    private val add: (T) -> Unit,
    private val remove: (T) -> Unit,
) : AutoCloseable {
    private val owned = ArrayList<T>(2)
    private var closed = false
    private var failed = false

    val isEmpty: Boolean get() = owned.isEmpty()

    fun replace() {
        // Both requests exist for a moment during a swap, so `owned` never holds more than two.
        check(!closed && !failed && owned.size <= 1)
        try {
            val old = owned.firstOrNull()
            val new = create()
            // The request is recorded before `add`, so if `add` throws, `close` still removes it.
            // If removing the old request throws, both requests stay owned and `close` will
            // unregister both.
            owned += new
            add(new)
            old?.let { remove(it); owned.removeAt(0) }
        } catch (error: Exception) {
            // Once a mutation fails, the lease refuses any further replacement.
            failed = true
            throw error
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        var first: Exception? = null
        // Keeps removing the other requests after one fails, and rethrows only the first error
        // once the list is cleared.
        for (request in owned) {
            try {
                remove(request)
            } catch (error: Exception) {
                if (first == null) first = error
            }
        }
        owned.clear()
        first?.let { throw it }
    }
}

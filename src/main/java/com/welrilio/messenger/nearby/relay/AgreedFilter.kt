/*
 * Builds a predicate that passes each helper identity to the route's accept check.
 */
package com.welrilio.messenger.nearby.relay

internal fun agreedFilter(
    route: SealedPeerRoute
): (SealedHelperIdentity) -> Boolean = { helper ->
    route.accepts(helper)
}

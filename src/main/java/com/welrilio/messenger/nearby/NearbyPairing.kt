package com.welrilio.messenger.nearby

import java.util.UUID

/** Decides which side hosts by ordering the two distinct UUID identifiers. */
fun nearbyHosts(owner: String, peer: String): Boolean {
    require(
        UUID.fromString(owner).toString() == owner &&
            UUID.fromString(peer).toString() == peer &&
            owner != peer
    )
    // Compares the canonical strings, so two distinct peers always reach opposite answers.
    return owner < peer
}

package com.welrilio.messenger.calls

/**
 * A null pair gives false; only the id is compared, and the Boolean is ignored.
 */
private fun Pair<String, Boolean>?.isFocusGrantedTo(id: String): Boolean =
    this?.first == id

/*
 * Pairs an optional response body with an optional entity tag.
 */
package com.welrilio.messenger.network

data class ConditionalJsonResponse(
    val body: String?,
    val entityTag: String?,
)

/*
 * Holds a browser device context with readiness, a retention deadline, writability and an optional
 * backlog proof.
 */
package com.welrilio.messenger.network

data class BrowserDeviceContextState(
    val descriptor: BrowserDeviceContext,
    val ready: Boolean,
    val retainUntil: Long,
    val writable: Boolean = true,
    val backlogProof: String? = null,
)

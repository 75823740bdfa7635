/*
 * Thrown by requireCallRoute when an SDP's routing contradicts the call mode.
 */
package com.welrilio.messenger.calls

internal class CallConnectionMismatch : IllegalArgumentException("connection_mode_mismatch")

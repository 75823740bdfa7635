/*
 * Lists the states a recovery operation moves through.
 */
package com.welrilio.messenger.network

enum class RecoveryPhase { PREPARED, SENT, ACKNOWLEDGED, REJECTED }

/*
 * Names the four media exchanges; each selects an endpoint path suffix.
 */
package com.welrilio.messenger.network

enum class EpochMediaOperation { UPLOAD, RECOVER, READ, RECEIVED }

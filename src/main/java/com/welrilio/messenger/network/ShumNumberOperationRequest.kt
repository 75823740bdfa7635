/*
 * Carries the method, path and JSON body built for one number operation.
 */
package com.welrilio.messenger.network

import org.json.JSONObject

internal data class ShumNumberOperationRequest(
    val method: String,
    val path: String,
    val body: JSONObject,
)

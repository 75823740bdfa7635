/*
 * Pre-scans JSON text before JSONObject parses it, tracking string state so that quoted brackets
 * and escaped quotes are not counted.
 */
@file:JvmName("PlaylistAttachmentKt")

package com.welrilio.messenger.media

import org.json.JSONObject

// Rejects unbalanced brackets and nesting deeper than 8 levels before parsing.
fun playlistJson(text: String): JSONObject {
    var objects = 0
    var strings = false
    var escaped = false
    text.forEach { value ->
        when {
            strings -> when {
                escaped -> escaped = false
                value == '\\' -> escaped = true
                value == '"' -> strings = false
            }
            value == '"' -> strings = true
            value == '{' || value == '[' -> require(++objects <= 8)
            value == '}' || value == ']' -> require(--objects >= 0)
        }
    }
    // Text that ends inside an open string is also rejected.
    require(objects == 0 && !strings)
    return JSONObject(text)
}

package com.welrilio.messenger.media

import org.json.JSONObject

/** One encoding of a clip inside its bundle: quality name, frame size and byte length. */
data class VideoRendition(val quality: String, val width: Int, val height: Int, val bytes: Int) {
    fun json(): JSONObject = JSONObject().put("quality", quality).put("width", width).put("height", height).put("bytes", bytes)
}

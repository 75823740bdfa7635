/*
 * Persists one Wi-Fi Direct group name as JSON through AtomicFile. A name must match the pattern
 * both before it is written and after it is read.
 */
package com.welrilio.messenger.nearby

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException

import org.json.JSONObject

/** Stores a validated Wi-Fi Direct network name in an atomic file. */
class NearbyRecovery(root: File) {
    private val file = AtomicFile(File(root, "p2p-invitation.json"))

    /**
     * Returns null only when the file is absent. A stored name that fails the pattern throws
     * IllegalArgumentException, and malformed JSON throws JSONException.
     */
    fun read(): String? {
        return try {
            JSONObject(file.readFully().toString(Charsets.UTF_8)).getString("networkName")
                .also(::validate)
        } catch (_: FileNotFoundException) { null }
    }

    fun write(name: String) {
        validate(name)
        val stream = file.startWrite()
        try {
            stream.write(JSONObject().put("networkName", name).toString().toByteArray())
            file.finishWrite(stream)
        } catch (e: Exception) { file.failWrite(stream); throw e }
    }

    fun clear() = file.delete()

    private fun validate(name: String) {
        require(Regex("DIRECT-[A-Za-z0-9]{2}-shumIM-[a-f0-9]{8}").matches(name))
    }
}

/*
 * Creates and validates recovery codes made of a prefix and 32 random bytes in unpadded URL-safe
 * Base64. The private constructor means every instance comes from create or from a passing parse.
 * verifier hashes the secret part together with a normalized number.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.normalizeShumNumber
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class ShumRecoveryCode private constructor(val value: String) {
    /**
     * Keeps the secret out of logs and string templates; read value when it must be shown.
     */
    override fun toString(): String = "ShumRecoveryCode(<redacted>)"

    fun verifier(number: String): String {
        val normalized = requireNotNull(normalizeShumNumber(number))
        val secret = value.removePrefix(PREFIX)
        // Each field sits on its own line, so the same code with another number yields a different
        // hex SHA-256.
        return "shumim-account-recovery-v1\n$normalized\n$secret"
            .toByteArray(Charsets.UTF_8)
            .let { MessageDigest.getInstance("SHA-256").digest(it) }
            .joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    companion object {
        private const val PREFIX = "SHUM1-"
        /**
         * 32 bytes encode to exactly 43 characters (256 bits / 6, rounded up). parse still
         * re-encodes the decoded bytes, so a final character with nonzero spare bits is rejected.
         */
        private val format = Regex("$PREFIX[A-Za-z0-9_-]{43}")

        fun create(): ShumRecoveryCode {
            val raw = ByteArray(32)
            SecureRandom().nextBytes(raw)
            try {
                val encoded = PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
                return ShumRecoveryCode(encoded)
            } finally {
                raw.fill(0)
            }
        }

        fun parse(value: String): ShumRecoveryCode? {
            val text = value.trim()
            if (!format.matches(text)) return null
            val raw = runCatching { Base64.getUrlDecoder().decode(text.removePrefix(PREFIX)) }.getOrElse { return null }
            try {
                // Only canonical encodings of exactly 32 bytes are accepted.
                if (raw.size != 32 || PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(raw) != text) return null
            } finally {
                raw.fill(0)
            }
            return ShumRecoveryCode(text)
        }
    }
}

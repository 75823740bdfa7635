package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import java.util.Base64
import java.util.UUID

class SealedRelaySpool private constructor(
    private val limits: Limits,
) : AutoCloseable {

    interface Access {
        val credentialEpoch: String
        fun <T> current(
            source: Source,
            block: () -> T,
        ): T
    }

    data class Limits(
        val rows: Int = 256,
        val bytes: Long = 4L * 1024 * 1024,
        val perPeer: Int = 32,
    ) {
        /**
         * Each ceiling equals its default, so the defaults are the largest limits allowed (4 *
         * 1024 * 1024 = 4,194,304 bytes), and zero or negative values are rejected.
         */
        init {
            require(rows in 1..256)
            require(bytes in 1..(4 * 1024 * 1024L))
            require(perPeer in 1..32)
        }
    }

    enum class State {
        READY,
        RECEIPT,
        CANCELLED,
        DONE,
    }

    /** A spooled parcel with its receipt, state and row versions. */
    @ConsistentCopyVisibility
    data class Entry internal constructor(
        val permitId: String,
        val parcel: SealedRelayParcel,
        val receipt: SealedRelayReceipt?,
        val state: State,
        val generation: Long,
        val version: Long,
        internal val source: String?,
        internal val spool: String,
    )

    /** Spool entry paired with its Internet upload. */
    @ConsistentCopyVisibility
    data class InternetOutgoing internal constructor(
        val entry: Entry,
        val upload: SealedInternetUpload,
    )

    /** Frozen permit plus its Base64-encoded cancellation proof. */
    @ConsistentCopyVisibility
    data class InternetCancellation internal constructor(
        val permitId: String,
        private val encoded: String,
        internal val generation: Long,
        internal val version: Long,
        internal val spool: String,
    ) {
        fun proof(): SealedControl.Cancel {
            // The proof is decoded again on every call, and invalid Base64 throws
            // IllegalArgumentException.
            val decoded = Base64.getDecoder().decode(encoded)
            return SealedControl.Cancel.decode(decoded)
        }
    }

    /** Control request plus the row selection it was built from. */
    @ConsistentCopyVisibility
    data class ControlOutgoing internal constructor(
        val selected: ControlSelection,
        val request: SealedControl.Request,
    )

    /** Identifies a control permit's row in a spool by generation and version. */
    @ConsistentCopyVisibility
    data class ControlSelection internal constructor(
        val permitId: String,
        val kind: SealedControl.Kind,
        internal val generation: Long,
        internal val version: Long,
        internal val spool: String,
    )

    companion object {
        private fun uuid(value: String) {
            // Round-tripping rejects anything not already in canonical form: toString gives
            // lowercase hyphenated text, so an uppercase ID fails here, and malformed text makes
            // fromString throw.
            require(UUID.fromString(value).toString() == value)
        }

        /**
         * The text is hashed as UTF-8 bytes.
         */
        private fun digest(text: String): String =
            RelayEnvelope.digest(text.toByteArray(Charsets.UTF_8))

        /**
         * Fails on null or non-numeric values, and fractional numbers are truncated.
         */
        private fun Any?.long(): Long = (this as Number).toLong()
    }
}

package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import java.util.UUID

class SealedRelaySpool(
    private val scope: Scope,
) : AutoCloseable {
    data class Scope(
        val server: String,
        val owner: String,
        val authority: String,
        val issuerPublic: String,
    ) {
        init {
            // Newlines are barred because key() joins fields with newlines, so one inside server
            // could shift field boundaries.
            require(server.isNotBlank() && '\n' !in server && server.length <= 2048)
            uuid(owner)
            require(SealedRelayPermit.HEX.matches(authority))
            StrangerRelayPermit.publicKey(issuerPublic)
        }
        fun key(): String = digest(
            listOf(
                "shumim-sealed-spool-v2",
                server.trimEnd('/'),
                owner,
                authority,
                issuerPublic,
            ).joinToString("\n"),
        )
    }

    data class Source(
        val chat: String,
        val context: String,
        val revision: Long,
        val message: String,
    ) {
        init {
            // Canonical UUIDs hold no newline, so the joined key fields stay unambiguous.
            uuid(chat); uuid(context); uuid(message)
            require(revision >= 0)
        }
        /**
         * The distinct prefix keeps a Source key apart from a Scope key; revision joins as decimal
         * text.
         */
        fun key(): String = digest(
            listOf("shumim-sealed-source-v2", chat, context, revision, message)
                .joinToString("\n"),
        )
    }

    data class Outgoing internal constructor(
        val entry: Entry,
        val request: SealedHandoff.Request,
    )

    data class PeerTarget internal constructor(
        val localCertificate: String?,
        val peerCertificate: String?,
        val excluded: List<String> = emptyList(),
    )

    data class LocalView(
        val carrying: Int,
        val returning: Int,
        val own: List<LocalItem>,
    )

    data class LocalItem(
        val source: Source,
        val state: State,
        val held: Boolean,
        val expires: Long,
    )

    data class Status(
        val enabled: Boolean,
        val clockBlocked: Boolean,
        val generation: Long,
        val rows: Long,
        val reservedBytes: Long,
    )

    enum class State { READY, RECEIPT, CANCELLED, DONE }

    companion object {
        // Accepts only the canonical string form of a UUID.
        private fun uuid(value: String) {
            require(UUID.fromString(value).toString() == value)
        }

        private fun digest(input: String): String =
            RelayEnvelope.digest(input.toByteArray(Charsets.UTF_8))

        /**
         * Throws on null or a non-Number rather than defaulting.
         */
        private fun Any?.long(): Long = (this as Number).toLong()
    }
}

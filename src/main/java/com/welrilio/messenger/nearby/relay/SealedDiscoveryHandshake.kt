/*
 * Builds, signs, seals and parses the three discovery frames of a pairing, and derives the same
 * Connection on both sides. The seek carries an ephemeral EC key and a 16-byte destination. The
 * offer seals the group name, passphrase and expiry under an ECDH key mixed with the seek, and
 * signs a transcript of the seek and offer digests. The join signs the same transcript. Every
 * frame gets a magic, a kind, a length and random padding into one size range, and certificates
 * are split and deflated against the trust root to stay small. Handshake is generic over the
 * identity type, so stranger relays reuse it.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.Inflater
import javax.crypto.KeyAgreement
import javax.crypto.spec.SecretKeySpec

/**
 * The discovery exchange of two sealed helpers, carried in Wi-Fi Direct service advertisements:
 * the finder's seek (an ephemeral key and its destination), the host's offer (its certificate,
 * signed, with the group invitation sealed to the seek's key) and the finder's join (its
 * certificate, signed over both). Both sides end with the same [Connection].
 */
object SealedDiscoveryHandshake {
    /**
     * The first four bytes of every frame; frame rejects anything whose header does not match.
     */
    private const val MAGIC = 0x53444831
    /**
     * The fifth byte of a frame; frame rejects a frame whose kind is not the one expected.
     */
    internal const val SEEK: Byte = 1
    internal const val OFFER: Byte = 2
    internal const val JOIN: Byte = 3
    /**
     * Every frame is padded up to 217 bytes, and frames above 600 are refused, so all kinds fall
     * in one size range.
     */
    private const val MIN = 217
    private const val MAX = 600
    /**
     * 90 seconds. The host stamps its expiry this far ahead, and the finder refuses an expiry
     * further ahead than this.
     */
    internal const val INVITATION_LIFETIME = 90_000L

    /** This side's helper certificate and a signer bound to its vault ticket. */
    class Credential internal constructor(
        private val vault: SealedCredentialVault,
        private val ticket: SealedCredentialVault.Ticket,
    ) {
        /**
         * Captured at construction; checkCurrent compares the vault's current identity against it.
         */
        val token: String = vault.identity(ticket)

        /** Throws once the vault no longer holds this certificate. */
        fun checkCurrent() = check(vault.identity(ticket) == token) { "Sealed helper identity changed" }

        internal fun sign(body: ByteArray): String = vault.signIdentity(ticket, body)
    }

    /**
     * expires is wall-clock milliseconds, set by the host and checked on both clocks.
     */
    data class Invitation(val network: String, val passphrase: String, val expires: Long)

    typealias Connection = Handshake.Connection<SealedHelperIdentity>
    typealias Agreement = Handshake.Agreement<SealedHelperIdentity>

    fun credential(vault: SealedCredentialVault, identity: SealedCredentialVault.Ticket) = Credential(vault, identity)

    /**
     * Checks only size, magic, kind and length, not the seek's contents.
     */
    fun isSeek(bytes: ByteArray): Boolean = runCatching { frame(bytes, SEEK) }.isSuccess

    /** Exactly one of two seeking sides prefers hosting: the one whose seek digest is larger. */
    fun preferHosting(own: ByteArray, other: ByteArray): Boolean =
        RelayEnvelope.digest(own) > RelayEnvelope.digest(other)

    /**
     * The dictionary is the authority followed by the issuer key; both sides must build the same
     * string, or inflating a certificate fails.
     */
    private fun handshake(trust: SealedRelayTrust, credential: Credential) =
        Handshake(trust.authority + trust.issuerPublicKey, trust::identity, SealedHelperIdentity::publicKey, credential.token, credential::sign)

    fun Finder(trust: SealedRelayTrust, credential: Credential, destination: String, checkCurrent: () -> Unit,
        acceptPeer: (SealedHelperIdentity) -> Boolean) = handshake(trust, credential).Finder(destination, checkCurrent, acceptPeer)

    fun Host(trust: SealedRelayTrust, credential: Credential, destination: String, learned: ByteArray, network: String,
        passphrase: String, checkCurrent: () -> Unit, acceptPeer: (SealedHelperIdentity) -> Boolean) =
        handshake(trust, credential).Host(destination, learned, network, passphrase, checkCurrent, acceptPeer)

    /**
     * The seek, offer and join steps for any kind of helper identity: [identity] checks a peer's
     * certificate against the trust root ([root], its authority and issuer key), [key] names the key
     * the certificate carries, and [sign] signs with this side's certificate [token].
     */
    class Handshake<I>(
        root: String,
        private val identity: (String, Long) -> I,
        private val key: (I) -> String,
        private val token: String,
        private val sign: (ByteArray) -> String,
    ) {
        /** What both sides of a pairing share to deflate certificates against: their trust root. */
        private val dictionary = root.toByteArray(Charsets.US_ASCII)

        /** One authenticated pairing: who is on each side, their link destinations and the group. */
        data class Connection<I>(
            val session: String,
            val local: I,
            val peer: I,
            val peerCertificate: String,
            val localDestination: String,
            val peerDestination: String,
            val invitation: Invitation,
        )

        /** The finder's result: the join to advertise for the host, and the connection. */
        class Agreement<I>(val join: ByteArray, val connection: Connection<I>)

        // Keeps one ephemeral key pair for its whole life; the seek is built once and reused, so
        // the offer's transcript matches the bytes that were advertised.
        inner class Finder(
            private val destination: String,
            private val checkCurrent: () -> Unit,
            private val acceptPeer: (I) -> Boolean,
        ) : AutoCloseable {
            private val ephemeral: KeyPair = ephemeral()
            private var seek: ByteArray? = null

            fun seek(): ByteArray {
                checkCurrent()
                // Layout: the X.509-encoded public key, then 16 destination bytes; the host takes
                // everything but the last 16 bytes as the key.
                return seek ?: encode(SEEK) {
                    write(ephemeral.public.encoded)
                    write(destinationBytes(destination))
                }.also { seek = it }
            }

            /** Accepts a host offer made for this seek and answers it. */
            fun accept(bytes: ByteArray): Agreement<I> {
                checkCurrent()
                // Throws unless seek was called and close has not run since.
                val sent = requireNotNull(seek)
                val offer = Offer.read(frame(bytes, OFFER), dictionary)
                val now = System.currentTimeMillis()
                // The host's certificate is checked against the trust root at the current time
                // before its key is used.
                val host = identity(offer.certificate, now)
                require(acceptPeer(host))
                // The signature covers the digests of this seek and the offer's signed part, so an
                // offer made for another seek fails here.
                StrangerRelayPermit.verify(StrangerRelayPermit.publicKey(key(host)), transcript(sent, offer.signed), offer.signature)
                // The same key the host derived: ECDH of this side's private key with the host's
                // ephemeral key, hashed together with the seek bytes.
                val sealed = SealedSecretCipher.open(secret(ephemeral, offer.ephemeral, sent), sent, offer.invitation)
                val invitation = invitation(sealed)
                // Example: with now = 1,000,000, an expiry of 1,090,000 passes, while 1,000,000 or
                // 1,090,001 fails.
                require(invitation.expires > now && invitation.expires - now <= INVITATION_LIFETIME)
                // Digest of the seek plus the whole offer frame, padding included; the host hashes
                // the same two byte arrays, so both sides get the same session.
                val session = RelayEnvelope.digest(sent + bytes)
                val join = encode(JOIN) {
                    writeCertificate(token, dictionary)
                    // Signs the transcript of the seek and the full offer frame, which is what the
                    // host verifies against its stored offer.
                    writeSignature(sign(transcript(sent, bytes)))
                }
                val local = identity(token, now)
                return Agreement(join, Connection(session, local, host, offer.certificate, destination, offer.destination, invitation))
            }

            // Clearing the seek makes any later accept fail.
            override fun close() { seek = null }
        }

        // Answers exactly one learned seek; the offer and its invitation are made together once
        // and then reused.
        inner class Host(
            private val destination: String,
            private val learned: ByteArray,
            private val network: String,
            private val passphrase: String,
            private val checkCurrent: () -> Unit,
            private val acceptPeer: (I) -> Boolean,
        ) : AutoCloseable {
            private var offer: ByteArray? = null
            private var invitation: Invitation? = null

            /** The offer for the learned seek: certificate, destination and the sealed invitation. */
            fun offer(): ByteArray {
                checkCurrent()
                offer?.let { return it }
                val seek = frame(learned, SEEK)
                // Everything before the last 16 bytes of the seek payload is the finder's X.509
                // public key.
                val finderKey = seek.copyOfRange(0, seek.size - 16)
                val own = ephemeral()
                val granted = Invitation(network, passphrase, System.currentTimeMillis() + INVITATION_LIFETIME)
                // The plaintext is three newline-separated fields; network and passphrase must not
                // contain a newline, or the finder's three-field split fails.
                val sealed = SealedSecretCipher.seal(secret(own, finderKey, learned), learned,
                    "${granted.network}\n${granted.passphrase}\n${granted.expires}".toByteArray(Charsets.US_ASCII))
                // Layout: key length in one byte (91 for a secp256r1 X.509 key), key, 16
                // destination bytes, a two-byte sealed length, then the sealed bytes.
                val signed = encodeFields {
                    write(own.public.encoded.size); write(own.public.encoded)
                    write(destinationBytes(destination))
                    writeShort(sealed.size); write(sealed)
                }
                return encode(OFFER) {
                    writeCertificate(token, dictionary)
                    write(signed)
                    writeSignature(sign(transcript(learned, signed)))
                }.also {
                    offer = it
                    invitation = granted
                }
            }

            /** Accepts the finder's join answering this offer. */
            fun accept(bytes: ByteArray): Connection<I> {
                checkCurrent()
                // Throws unless offer was produced and close has not run since.
                val sent = requireNotNull(offer)
                val join = frame(bytes, JOIN)
                val (certificate, rest) = readCertificate(join, dictionary)
                val (signature, tail) = readSignature(rest)
                // Any bytes after the signature make the join invalid.
                require(tail.isEmpty())
                val now = System.currentTimeMillis()
                val finder = identity(certificate, now)
                require(acceptPeer(finder))
                // Verifies against the transcript of the learned seek and this host's stored offer
                // frame, the same bytes the finder signed.
                StrangerRelayPermit.verify(StrangerRelayPermit.publicKey(key(finder)), transcript(learned, sent), signature)
                val granted = requireNotNull(invitation)
                // Expiry is checked again on the host's clock when the join arrives.
                require(granted.expires > now)
                val seek = frame(learned, SEEK)
                // The last 16 bytes of the seek, as 32 lowercase hex characters, are the finder's
                // destination.
                val peerDestination = seek.copyOfRange(seek.size - 16, seek.size).toHex()
                // The same seek-plus-offer digest the finder computed becomes the session.
                return Connection(RelayEnvelope.digest(learned + sent), identity(token, now), finder, certificate,
                    destination, peerDestination, granted)
            }

            override fun close() {
                offer = null
                invitation = null
            }
        }
    }

    /**
     * Parses the offer body in the layout Host.offer writes it; a truncated body makes indexing or
     * copyOfRange throw, so accept fails.
     */
    internal class Offer(val certificate: String, val signed: ByteArray, val ephemeral: ByteArray, val destination: String, val invitation: ByteArray, val signature: String) {
        companion object {
            fun read(body: ByteArray, dictionary: ByteArray): Offer {
                val (certificate, rest) = readCertificate(body, dictionary)
                var at = 0
                val keySize = rest[at++].toInt() and 0xff
                val key = rest.copyOfRange(at, at + keySize).also { at += keySize }
                val destination = rest.copyOfRange(at, at + 16).toHex().also { at += 16 }
                // Big-endian two-byte length of the sealed invitation.
                val sealedSize = ((rest[at].toInt() and 0xff) shl 8) or (rest[at + 1].toInt() and 0xff)
                at += 2
                val sealed = rest.copyOfRange(at, at + sealedSize).also { at += sealedSize }
                val (signature, tail) = readSignature(rest.copyOfRange(at, rest.size))
                require(tail.isEmpty())
                // signed is exactly the bytes before the signature, which is what the host signed
                // in its transcript.
                return Offer(certificate, rest.copyOfRange(0, at), key, destination, sealed, signature)
            }
        }
    }

    /**
     * A fresh secp256r1 key pair for each seek or offer.
     */
    internal fun ephemeral(): KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()

    /**
     * SHA-256 of the ECDH shared secret followed by the seek bytes gives a 32-byte AES key; each
     * side passes the same seek frame.
     */
    internal fun secret(own: KeyPair, peer: ByteArray, seek: ByteArray): SecretKeySpec {
        val shared = KeyAgreement.getInstance("ECDH").run {
            init(own.private)
            doPhase(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(peer)), true)
            generateSecret()
        }
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(shared + seek), "AES")
    }

    /**
     * Exactly three fields are required; a non-numeric expiry makes toLong throw.
     */
    internal fun invitation(bytes: ByteArray): Invitation {
        val fields = String(bytes, Charsets.US_ASCII).split('\n')
        require(fields.size == 3)
        return Invitation(fields[0], fields[1], fields[2].toLong())
    }

    /**
     * The digests of the seek and of the second argument, joined by a newline and encoded as
     * ASCII.
     */
    internal fun transcript(seek: ByteArray, offer: ByteArray): ByteArray =
        listOf(RelayEnvelope.digest(seek), RelayEnvelope.digest(offer)).joinToString("\n").toByteArray(Charsets.US_ASCII)

    /**
     * Exactly 32 lowercase hex characters become 16 bytes, for example "00ff…" becomes 0x00, 0xff,
     * …; uppercase is refused.
     */
    internal fun destinationBytes(value: String): ByteArray {
        require(value.matches(Regex("[a-f0-9]{32}")))
        return value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * Two lowercase hex digits per byte, so its output passes destinationBytes unchanged.
     */
    internal fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    internal fun encodeFields(block: ByteArrayOutputStream.() -> Unit): ByteArray = ByteArrayOutputStream().apply(block).toByteArray()

    /**
     * Big-endian, low 16 bits only; the readers rebuild it as (high shl 8) or low.
     */
    internal fun ByteArrayOutputStream.writeShort(value: Int) { write(value shr 8); write(value and 0xff) }

    /**
     * One length byte, then the ASCII bytes; readText reads the same layout.
     */
    internal fun ByteArrayOutputStream.writeText(value: String) {
        val bytes = value.toByteArray(Charsets.US_ASCII)
        write(bytes.size); write(bytes)
    }

    private val BASE64_RUN = Regex("[A-Za-z0-9+/]+=*")

    /** Standard base64 that encodes back to the same text, so that the receiver rebuilds it exactly. */
    private fun base64(value: String): ByteArray =
        Base64.getDecoder().decode(value).also { require(Base64.getEncoder().encodeToString(it) == value) }

    /**
     * Certificates go in parts so that a whole offer fits one advertisement: the text around its
     * last two base64 runs (body and issuer signature), the body deflated against the shared
     * [dictionary], and the signature's raw bytes.
     */
    internal fun ByteArrayOutputStream.writeCertificate(token: String, dictionary: ByteArray) {
        // The token must end in a base64 run, the issuer signature; the run before it is the body.
        val runs = BASE64_RUN.findAll(token).toList().takeLast(2)
        require(runs.size == 2 && runs[1].range.last == token.lastIndex)
        val (body, signature) = runs
        // The text before the body, then the text between body and signature, are written verbatim
        // so readCertificate can rebuild the token.
        writeText(token.substring(0, body.range.first))
        writeText(token.substring(body.range.last + 1, signature.range.first))
        val raw = base64(body.value)
        // 64 spare bytes beyond the raw size; check(finished()) throws if the deflated body did
        // not fit.
        val packed = ByteArray(raw.size + 64)
        // Raw deflate with the trust root as preset dictionary; readCertificate inflates with a
        // matching raw Inflater and the same dictionary.
        val size = Deflater(Deflater.BEST_COMPRESSION, true).run {
            setDictionary(dictionary); setInput(raw); finish()
            deflate(packed).also { check(finished()); end() }
        }
        writeShort(size); write(packed, 0, size)
        writeSignature(signature.value)
    }

    /** A base64 signature goes as its raw bytes after a length. */
    internal fun ByteArrayOutputStream.writeSignature(value: String) {
        // Only base64 that re-encodes to the same text is accepted, so readSignature can rebuild
        // it exactly.
        val raw = base64(value)
        write(raw.size); write(raw)
    }

    internal fun readText(bytes: ByteArray): Pair<String, ByteArray> {
        val size = bytes[0].toInt() and 0xff
        return String(bytes.copyOfRange(1, 1 + size), Charsets.US_ASCII) to bytes.copyOfRange(1 + size, bytes.size)
    }

    /**
     * Re-encodes the raw bytes as standard base64, which matches the original because
     * writeSignature only accepted canonical text.
     */
    internal fun readSignature(bytes: ByteArray): Pair<String, ByteArray> {
        val size = bytes[0].toInt() and 0xff
        return Base64.getEncoder().encodeToString(bytes.copyOfRange(1, 1 + size)) to bytes.copyOfRange(1 + size, bytes.size)
    }

    internal fun readCertificate(bytes: ByteArray, dictionary: ByteArray): Pair<String, ByteArray> {
        val (head, afterHead) = readText(bytes)
        val (middle, rest) = readText(afterHead)
        val size = ((rest[0].toInt() and 0xff) shl 8) or (rest[1].toInt() and 0xff)
        // An inflated body over 700 bytes leaves the inflater unfinished, so require fails.
        val raw = ByteArray(700)
        val length = Inflater(true).run {
            try {
                setDictionary(dictionary); setInput(rest, 2, size)
                inflate(raw).also { require(finished()) }
            } finally { end() }
        }
        val (signature, tail) = readSignature(rest.copyOfRange(2 + size, rest.size))
        // Rebuilds the exact token: head, base64 body, middle text, then the signature.
        return head + Base64.getEncoder().encodeToString(raw.copyOf(length)) + middle + signature to tail
    }

    /** magic, kind, payload, random padding up to the advertisement minimum (after a length). */
    internal fun encode(kind: Byte, block: ByteArrayOutputStream.() -> Unit): ByteArray {
        // The header is 7 bytes: magic, kind and a two-byte payload length.
        val payload = encodeFields(block)
        val head = encodeFields {
            write(byteArrayOf((MAGIC ushr 24).toByte(), (MAGIC ushr 16).toByte(), (MAGIC ushr 8).toByte(), MAGIC.toByte(), kind))
            writeShort(payload.size)
            write(payload)
        }
        // Example: a 150-byte payload makes a 157-byte head, padded with 60 random bytes to 217;
        // any payload over 593 bytes fails the size check.
        val padding = ByteArray((MIN - head.size).coerceAtLeast(0)).also(SecureRandom()::nextBytes)
        return (head + padding).also { require(it.size in MIN..MAX) { "Sealed discovery message too large" } }
    }

    internal fun frame(bytes: ByteArray, kind: Byte): ByteArray {
        // Frames outside 217 to 600 bytes are refused before the header is read.
        require(bytes.size in MIN..MAX)
        val magic = ((bytes[0].toInt() and 0xff) shl 24) or ((bytes[1].toInt() and 0xff) shl 16) or
            ((bytes[2].toInt() and 0xff) shl 8) or (bytes[3].toInt() and 0xff)
        require(magic == MAGIC && bytes[4] == kind)
        val size = ((bytes[5].toInt() and 0xff) shl 8) or (bytes[6].toInt() and 0xff)
        // The declared payload must fit inside the frame; the padding after it is ignored.
        require(7 + size <= bytes.size)
        return bytes.copyOfRange(7, 7 + size)
    }
}

package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.INVITATION_LIFETIME
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.Invitation
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.JOIN
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.OFFER
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.SEEK
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.destinationBytes
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.encode
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.encodeFields
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.ephemeral
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.frame
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.invitation
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.readCertificate
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.readSignature
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.secret
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.toHex
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.transcript
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.writeCertificate
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.writeShort
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake.writeSignature
import java.security.KeyPair

/**
 * The discovery exchange of two stranger relays, in the frames of [SealedDiscoveryHandshake] but
 * with server-certified relay identities: the finder's seek, the host's offer (identity, signed,
 * with the group invitation sealed to the seek's key) and the finder's join.
 */
object StrangerDiscoveryHandshake {
    /** This side's relay identity token and the key it certifies. */
    class Credential(val token: String, private val keys: StrangerRelayKeys) {
        internal fun sign(body: ByteArray): String = keys.withKey { _, key -> StrangerRelayPermit.sign(key, body) }
    }

    data class Connection(
        val session: String,
        val local: StrangerRelayIdentity,
        val peer: StrangerRelayIdentity,
        val peerCertificate: String,
        val localDestination: String,
        val peerDestination: String,
        val invitation: Invitation,
    )

    class Agreement(val join: ByteArray, val connection: Connection)

    /** Both sides of a pairing deflate certificates against their shared trust root. */
    private fun StrangerRelayTrust.dictionary() = (authority + issuerPublicKey).toByteArray(Charsets.US_ASCII)

    fun isSeek(bytes: ByteArray): Boolean = SealedDiscoveryHandshake.isSeek(bytes)

    fun preferHosting(own: ByteArray, other: ByteArray): Boolean = SealedDiscoveryHandshake.preferHosting(own, other)

    class Finder(
        private val trust: StrangerRelayTrust,
        private val credential: Credential,
        private val destination: String,
        private val checkSetup: () -> Unit,
        private val acceptPeer: (StrangerRelayIdentity) -> Boolean,
    ) : AutoCloseable {
        private val ephemeral: KeyPair = ephemeral()
        private var seek: ByteArray? = null

        fun seek(): ByteArray {
            checkSetup()
            return seek ?: encode(SEEK) {
                write(ephemeral.public.encoded)
                write(destinationBytes(destination))
            }.also { seek = it }
        }

        fun accept(bytes: ByteArray): Agreement {
            checkSetup()
            val sent = requireNotNull(seek)
            val offer = SealedDiscoveryHandshake.Offer.read(frame(bytes, OFFER), trust.dictionary())
            val now = System.currentTimeMillis()
            val host = trust.identity(offer.certificate, now)
            require(acceptPeer(host))
            StrangerRelayPermit.verify(StrangerRelayPermit.publicKey(host.publicKey), transcript(sent, offer.signed), offer.signature)
            val invitation = invitation(SealedSecretCipher.open(secret(ephemeral, offer.ephemeral, sent), sent, offer.invitation))
            require(invitation.expires > now && invitation.expires - now <= INVITATION_LIFETIME)
            val join = encode(JOIN) {
                writeCertificate(credential.token, trust.dictionary())
                writeSignature(credential.sign(transcript(sent, bytes)))
            }
            val connection = Connection(RelayEnvelope.digest(sent + bytes), trust.identity(credential.token, now), host,
                offer.certificate, destination, offer.destination, invitation)
            return Agreement(join, connection)
        }

        override fun close() { seek = null }
    }

    class Host(
        private val trust: StrangerRelayTrust,
        private val credential: Credential,
        private val destination: String,
        private val learned: ByteArray,
        private val network: String,
        private val passphrase: String,
        private val checkSetup: () -> Unit,
        private val acceptPeer: (StrangerRelayIdentity) -> Boolean,
    ) : AutoCloseable {
        private var offer: ByteArray? = null
        private var invitation: Invitation? = null

        fun offer(): ByteArray {
            checkSetup()
            offer?.let { return it }
            val seek = frame(learned, SEEK)
            val own = ephemeral()
            val granted = Invitation(network, passphrase, System.currentTimeMillis() + INVITATION_LIFETIME)
            val sealed = SealedSecretCipher.seal(secret(own, seek.copyOfRange(0, seek.size - 16), learned), learned,
                "${granted.network}\n${granted.passphrase}\n${granted.expires}".toByteArray(Charsets.US_ASCII))
            val signed = encodeFields {
                write(own.public.encoded.size); write(own.public.encoded)
                write(destinationBytes(destination))
                writeShort(sealed.size); write(sealed)
            }
            return encode(OFFER) {
                writeCertificate(credential.token, trust.dictionary())
                write(signed)
                writeSignature(credential.sign(transcript(learned, signed)))
            }.also {
                offer = it
                invitation = granted
            }
        }

        fun accept(bytes: ByteArray): Connection {
            checkSetup()
            val sent = requireNotNull(offer)
            val (certificate, rest) = readCertificate(frame(bytes, JOIN), trust.dictionary())
            val (signature, tail) = readSignature(rest)
            require(tail.isEmpty())
            val now = System.currentTimeMillis()
            val finder = trust.identity(certificate, now)
            require(acceptPeer(finder))
            StrangerRelayPermit.verify(StrangerRelayPermit.publicKey(finder.publicKey), transcript(learned, sent), signature)
            val granted = requireNotNull(invitation)
            require(granted.expires > now)
            val seek = frame(learned, SEEK)
            return Connection(RelayEnvelope.digest(learned + sent), trust.identity(credential.token, now), finder, certificate,
                destination, seek.copyOfRange(seek.size - 16, seek.size).toHex(), granted)
        }

        override fun close() {
            offer = null
            invitation = null
        }
    }
}

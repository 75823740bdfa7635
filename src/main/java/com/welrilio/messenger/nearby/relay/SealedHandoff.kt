/*
 * Builds, signs, encodes and checks the two messages of a sealed relay handoff between two helpers
 * joined by an authenticated discovery connection. The sender uses Request.create to check the
 * custody chain, sign and encode a parcel, and the receiver decodes it with Request.decode. The
 * receiver then checks it with the outgoing flag off and answers with a Stored acknowledgement
 * from afterCommit, which the sender checks with Stored.verify. Every path first runs current() to
 * check the connection against the relay trust, and both sides must read the outgoing flag the
 * same way so sender and receiver roles match.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.SecureRandom
import java.util.Base64

object SealedHandoff {
  /**
   * Cap on a whole encoded request; create enforces it before and after signing, and decode
   * rejects anything larger.
   */
  const val MAX_BYTES = 32768
  /**
   * Leading tags that tell the two message types apart; each decoder rejects input whose first int
   * differs.
   */
  private const val REQUEST = 0x53434432
  private const val ACK = 0x53434132
  private val random = SecureRandom()

  class Request private constructor(
    val session: String,
    val nonce: String,
    val from: String,
    val to: String,
    val fromIdentity: String,
    val toIdentity: String,
    val parcel: SealedRelayParcel,
    val chain: SealedCustodyChain,
    val signature: String,
  ) {
    // Signs a digest of the unsigned encoding only, so the signature is not part of what it covers
    // and can be produced before the final bytes exist.
    internal fun binding(): ByteArray = SealedHandoff.binding("request", digest(unsigned()))

    fun encode(): ByteArray = unsigned() + output { writeAuthenticatedString(signature, 72) }

    // Hashes the full encoding, signature included, so Stored acknowledgements refer to one exact
    // signed request.
    fun id(): String = digest(encode())

    internal fun verify(
      connection: SealedDiscoveryHandshake.Connection,
      trust: SealedRelayTrust,
      now: Long,
      outgoing: Boolean,
    ): SealedCustodyChain.Verified {
      current(connection, trust, now)
      require(session == connection.session)
      // The outgoing flag swaps roles: when true the local helper is the sender and the peer the
      // receiver, and each destination follows the same swap.
      val authenticatedSender = if (outgoing) connection.local else connection.peer
      val authenticatedReceiver = if (outgoing) connection.peer else connection.local
      val expectedFrom = if (outgoing) connection.localDestination else connection.peerDestination
      val expectedTo = if (outgoing) connection.peerDestination else connection.localDestination
      require(from == expectedFrom && to == expectedTo)
      require(fromIdentity == identityId(authenticatedSender))
      require(toIdentity == identityId(authenticatedReceiver))
      val verified = chain.verify(parcel, trust, now)
      require(verified.holder == authenticatedReceiver) { "Custody target differs from authenticated receiver" }
      // With a single holder the parcel has not been relayed yet, so the permit's source key must
      // have signed. Otherwise the holder before the receiver must be the authenticated sender and
      // signs with its own key.
      val signer =
        if (verified.holders.size == 1) {
          trust.permit(parcel.permit, now).sourceKey
        } else {
          val previous = verified.holders[verified.holders.lastIndex - 1]
          require(previous == authenticatedSender) { "Previous helper differs from authenticated sender" }
          previous.publicKey
        }
      StrangerRelayPermit.verify(StrangerRelayPermit.publicKey(signer), binding(), signature)
      return verified
    }

    companion object {
      internal fun create(
        parcel: SealedRelayParcel,
        chain: SealedCustodyChain,
        connection: SealedDiscoveryHandshake.Connection,
        trust: SealedRelayTrust,
        now: Long,
        sign: (ByteArray) -> String,
      ): Request {
        current(connection, trust, now)
        val verified = chain.verify(parcel, trust, now)
        // The chain must already name the peer as the current holder, and the local helper as the
        // holder just before it unless this is the first hop.
        require(
          verified.holder == connection.peer &&
            (
              verified.holders.size == 1 ||
                verified.holders[verified.holders.lastIndex - 1] == connection.local
            ),
        )
        // 32 random bytes become 64 lowercase hex characters, the exact form writeFixed(nonce, 32)
        // accepts.
        val nonce = ByteArray(32).also(random::nextBytes).hex()
        // Size check with a placeholder signature, leaving room for the real one.
        val placeholder = Base64.getEncoder().encodeToString(ByteArray(8))
        val request = connection.request(nonce, parcel, chain, placeholder)
        // The placeholder encodes as 1 + 8 = 9 bytes and the largest real signature as 1 + 72 =
        // 73, so adding 64 covers the worst case.
        require(request.encode().size + 64 <= MAX_BYTES)
        val signed = connection.request(nonce, parcel, chain, sign(request.binding()))
        require(signed.encode().size <= MAX_BYTES)
        // Checking the signed request as outgoing catches a sign callback that used the wrong key
        // before anything is sent.
        signed.verify(connection, trust, now, true)
        return signed
      }

      private fun SealedDiscoveryHandshake.Connection.request(
        nonce: String,
        parcel: SealedRelayParcel,
        chain: SealedCustodyChain,
        signature: String,
      ) =
        Request(
          session,
          nonce,
          localDestination,
          peerDestination,
          identityId(local),
          identityId(peer),
          parcel,
          chain,
          signature,
        )

      fun decode(bytes: ByteArray): Request {
        require(bytes.size in 1..MAX_BYTES)
        // Fields are read in the same order unsigned() writes them; the short limits reject sizes
        // outside the accepted ranges before any parsing.
        return input(bytes) { stream ->
          require(stream.readInt() == REQUEST)
          val request =
            Request(
              stream.fixed(32),
              stream.fixed(32),
              stream.fixed(16),
              stream.fixed(16),
              stream.fixed(32),
              stream.fixed(32),
              stream.readInt().let { size ->
                require(size in 1..26735)
                SealedRelayParcel.decode(stream.raw(size))
              },
              stream.readUnsignedShort().let { size ->
                require(size in 1..4096)
                SealedCustodyChain.decode(stream.raw(size))
              },
              stream.readAuthenticatedString(72),
            )
          // Rejects trailing bytes, so each valid request has only one encoding and its id stays
          // stable.
          require(stream.available() == 0)
          request
        }
      }
    }
  }

  /**
   * Acknowledgement the receiver signs to confirm it stored the request with the given id.
   */
  class Stored private constructor(val requestId: String, val signature: String) {
    fun encode(): ByteArray = output {
      writeInt(ACK)
      writeFixed(requestId, 32)
      writeAuthenticatedString(signature, 72)
    }

    internal fun verify(
      request: Request,
      connection: SealedDiscoveryHandshake.Connection,
      trust: SealedRelayTrust,
      now: Long,
    ) {
      // The local helper sent the request, so it is checked as outgoing, and the acknowledgement
      // must carry the peer's signature.
      request.verify(connection, trust, now, true)
      require(requestId == request.id())
      StrangerRelayPermit.verify(
        StrangerRelayPermit.publicKey(connection.peer.publicKey),
        binding("stored", requestId),
        signature,
      )
    }

    companion object {
      internal fun afterCommit(
        request: Request,
        connection: SealedDiscoveryHandshake.Connection,
        trust: SealedRelayTrust,
        now: Long,
        sign: (ByteArray) -> String,
      ): Stored {
        // The receiver checks the incoming request as not outgoing, then signs its id and checks
        // that signature with its own key before returning it.
        request.verify(connection, trust, now, false)
        val requestId = request.id()
        val signature = sign(binding("stored", requestId))
        StrangerRelayPermit.verify(
          StrangerRelayPermit.publicKey(connection.local.publicKey),
          binding("stored", requestId),
          signature,
        )
        return Stored(requestId, signature)
      }

      fun decode(bytes: ByteArray): Stored {
        // Lengths come from 4 tag bytes, 32 id bytes and a 1-byte signature length, plus 8 to 72
        // signature bytes: 4 + 32 + 1 + 8 = 45 up to 4 + 32 + 1 + 72 = 109.
        require(bytes.size in 45..109)
        return input(bytes) { stream ->
          require(stream.readInt() == ACK)
          val stored = Stored(stream.fixed(32), stream.readAuthenticatedString(72))
          require(stream.available() == 0)
          stored
        }
      }
    }
  }

  internal fun current(
    connection: SealedDiscoveryHandshake.Connection,
    trust: SealedRelayTrust,
    now: Long,
  ) {
    // The local identity's own check at now runs before the pairing checks below.
    connection.local.current(now)
    require(connection.local.authority == trust.authority)
    require(trust.identity(connection.peerCertificate, now) == connection.peer)
    // Both ids and keys must differ, so a helper cannot hand a parcel to itself.
    require(connection.local.id != connection.peer.id)
    require(connection.local.publicKey != connection.peer.publicKey)
    require(SealedRelayPermit.HEX.matches(connection.session))
    require(connection.localDestination != connection.peerDestination)
    require(connection.localDestination.matches(Regex("[a-f0-9]{32}")))
    require(connection.peerDestination.matches(Regex("[a-f0-9]{32}")))
    require(connection.invitation.expires > now)
    // The invitation must still be valid and must expire no more than 90,000 after now.
    require(connection.invitation.expires - now <= 90_000L)
  }

  internal fun identityId(identity: SealedHelperIdentity): String = digest(identity.body())

  /**
   * Different kinds give different byte strings, so a request signature cannot pass as a stored
   * signature or the other way round.
   */
  private fun binding(kind: String, id: String): ByteArray =
    "shumim-sealed-handoff-$kind-v2\n$id".toByteArray(Charsets.US_ASCII)

  private fun Request.unsigned(): ByteArray = output {
    writeInt(REQUEST)
    writeFixed(session, 32)
    writeFixed(nonce, 32)
    writeFixed(from, 16)
    writeFixed(to, 16)
    writeFixed(fromIdentity, 32)
    writeFixed(toIdentity, 32)
    val parcelBytes = parcel.encode()
    writeInt(parcelBytes.size)
    write(parcelBytes)
    val chainBytes = chain.encode()
    // Decode accepts a chain length only in 1..4096, read back as an unsigned short.
    writeShort(chainBytes.size)
    write(chainBytes)
  }

  private fun output(block: DataOutputStream.() -> Unit): ByteArray =
    ByteArrayOutputStream().also { buffer -> DataOutputStream(buffer).use(block) }.toByteArray()

  private fun DataOutputStream.writeFixed(value: String, bytes: Int) {
    // Takes exactly two lowercase hex characters per byte, so a 32-byte field needs a 64-character
    // string; uppercase or odd lengths fail.
    require(value.length == bytes * 2 && value.matches(Regex("[a-f0-9]+")))
    write(value.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
  }

  private fun DataOutputStream.writeAuthenticatedString(value: String, maxBytes: Int) {
    val decoded = StrangerRelayPermit.base64(value, maxBytes)
    val byteSize = decoded.size
    require(byteSize in 8..maxBytes)
    // One length byte is enough because maxBytes is at most 72 here, and readers rely on it coming
    // before the raw bytes.
    writeByte(byteSize)
    write(decoded)
  }

  private fun DataInputStream.fixed(bytes: Int): String = raw(bytes).hex()

  private fun DataInputStream.readAuthenticatedString(maxBytes: Int): String {
    val byteSize = readUnsignedByte()
    require(byteSize in 8..maxBytes)
    // Base64 is rebuilt from the raw bytes, so a decoded signature is the standard encoding of
    // what was written.
    return Base64.getEncoder().encodeToString(raw(byteSize))
  }

  private fun DataInputStream.raw(size: Int): ByteArray {
    // Checking against available() makes truncated input fail through require instead of a read
    // error partway through.
    require(size >= 0 && size <= available())
    return ByteArray(size).also(::readFully)
  }

  private fun digest(bytes: ByteArray): String = RelayEnvelope.digest(bytes)

  private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }

  private fun <T> input(bytes: ByteArray, block: (DataInputStream) -> T): T =
    DataInputStream(ByteArrayInputStream(bytes)).use(block)
}

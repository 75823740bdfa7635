/*
 * Encodes and decodes fixed-layout binary records with java.io data streams, and builds
 * newline-joined ASCII binding strings. Each writer has a matching reader: route as four raw hex
 * fields, UUID as two longs, token with a two-byte length, signature with a one-byte length.
 * Route, token and signature readers go through raw, which rejects counts beyond the bytes still
 * available.
 */
package com.welrilio.messenger.nearby.relay

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64
import java.util.UUID

object ChainCodec {
    /**
     * The kind "x" with values "a","b" yields three lines: the versioned tag, then "a", then "b".
     */
    fun binding(kind: String, vararg values: String): ByteArray =
        (listOf("shumim-stranger-chain-$kind-v1") + values).joinToString("\n").toByteArray(Charsets.US_ASCII)

    fun sig(value: String): ByteArray = StrangerRelayPermit.base64(value, 72).also { require(it.size in 8..72) }
    fun b64(value: ByteArray): String = Base64.getEncoder().encodeToString(value)
    fun hex(value: String): ByteArray = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Writes 32+16+16+32 = 96 bytes, so each hex string must decode to exactly the length the
     * reader below takes back.
     */
    fun route(out: DataOutputStream, value: StrangerEndpointWire.Route) = listOf(value.session, value.from, value.to, value.nonce).forEach { out.write(hex(it)) }
    fun route(input: DataInputStream) = StrangerEndpointWire.Route(hex(input, 32), hex(input, 16), hex(input, 16), hex(input, 32))

    fun uuid(out: DataOutputStream, value: String) { val id = UUID.fromString(value); out.writeLong(id.mostSignificantBits); out.writeLong(id.leastSignificantBits) }
    fun uuid(input: DataInputStream) = UUID(input.readLong(), input.readLong()).toString()

    /**
     * The token is checked by StrangerRelayIdentity.decode before any bytes are written.
     */
    fun token(out: DataOutputStream, value: String) { StrangerRelayIdentity.decode(value); val bytes = value.toByteArray(Charsets.US_ASCII); out.writeShort(bytes.size); out.write(bytes) }
    fun token(input: DataInputStream): String {
        // Accepts 1..800 bytes, only 7-bit ASCII, and then decodes again so that round-tripped
        // tokens pass the same check.
        val size = input.readUnsignedShort(); require(size in 1..800)
        val bytes = raw(input, size); require(bytes.all { it in 0..127 })
        return String(bytes, Charsets.US_ASCII).also { StrangerRelayIdentity.decode(it) }
    }

    fun signature(out: DataOutputStream, value: String) { val bytes = sig(value); out.writeByte(bytes.size); out.write(bytes) }
    /**
     * The 8..72 range mirrors sig; the raw bytes come back as Base64 text.
     */
    fun signature(input: DataInputStream): String { val size = input.readUnsignedByte(); require(size in 8..72); return b64(raw(input, size)) }

    fun raw(input: DataInputStream, n: Int): ByteArray {
        // On a ByteArrayInputStream, available() is the remaining count, so an oversized length
        // prefix fails here before allocation.
        require(n >= 0 && n <= input.available())
        return ByteArray(n).also { input.readFully(it) }
    }

    fun hex(input: DataInputStream, n: Int) = raw(input, n).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * use closes the stream, flushing it before the buffer is copied out.
     */
    inline fun output(body: DataOutputStream.() -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use(body)
        return bytes.toByteArray()
    }

    inline fun <T> input(bytes: ByteArray, body: DataInputStream.() -> T): T =
        DataInputStream(ByteArrayInputStream(bytes)).use(body)
}

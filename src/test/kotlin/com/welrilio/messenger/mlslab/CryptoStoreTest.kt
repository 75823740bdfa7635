/*
 * Exercises CryptoStore between devices that each keep their own store under a per-run name. It
 * covers one-to-one messages, call and nearby sealing, group messages checked against the sender's
 * key, and trust that persists across a reopen. pair builds the shared setup in a fixed order:
 * both identities, trust of one agreement on each side, establish on one side, then accept of the
 * returned welcome on the other.
 */
package com.welrilio.messenger.mlslab

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CryptoStoreTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val agreement = "agreement".toByteArray()

    /**
     * Every test installs the in-memory keystore provider before any store is made.
     */
    @Before fun keystore() = TestKeyStore.install()

    /**
     * SHA-256 of the text as 64 lowercase hex digits. Slot names below use a prefix of it.
     */
    private fun hex(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** Two devices that trust one agreement and share one established context. */
    private fun pair(run: UUID = UUID.randomUUID()): Pair<CryptoStore, CryptoStore> {
        // The run id keeps stores of different tests apart. Opening the same name again reaches
        // the same store, which the last test relies on.
        val a = CryptoStore(app, "a|$run")
        val b = CryptoStore(app, "b|$run")
        val aKey = a.ensureIdentity("alice".toByteArray())
        val bKey = b.ensureIdentity("bob".toByteArray())
        a.trust(agreement)
        b.trust(agreement)
        // establish takes the peer's durable key package, identity and public key and returns the
        // welcome. accept needs the same agreement and context bytes plus the sender's identity
        // and key.
        val welcome = a.establish(agreement, "ctx".toByteArray(), b.durableKeyPackage(), "bob".toByteArray(), bKey)
        b.accept(agreement, welcome, "ctx".toByteArray(), "alice".toByteArray(), aKey)
        return a to b
    }

    @Test fun messageOpensOnPeerAndReplayUnderAnotherIdIsRejected() {
        val (a, b) = pair()
        val wire = a.send("m1", "hello".toByteArray())
        assertEquals("hello", String(b.receive("m1", wire)))
        // Receiving the same wire under the same id again returns the same plaintext.
        assertEquals("hello", String(b.receive("m1", wire)))
        // The same wire under another id throws, and so does a wire sent as m3 when it is received
        // as m1.
        assertThrows(IllegalStateException::class.java) { b.receive("m2", wire) }
        assertThrows(IllegalStateException::class.java) { b.receive("m1", a.send("m3", "other".toByteArray())) }
    }

    @Test fun callAndNearbyFramesOpenWhatTheySeal() {
        val (a, b) = pair()
        val call = UUID.randomUUID().toString()
        val signal = UUID.randomUUID().toString()
        // The call binding is a JSON array. The sealed frame opens only with a matching slot and
        // binding.
        val binding = JSONArray(listOf("shumim-audio-call-v2", "http://x", "c", "ctx", 1, "alice", "bob", call, signal, "offer"))
            .toString().toByteArray()
        // The slot is "call_v2_" plus the first 56 hex digits of the hash of call:signal.
        val slot = "call_v2_" + hex("$call:$signal").take(56)
        val sealed = a.sealCall(slot, binding, "sdp".toByteArray())
        assertEquals("sdp", String(b.openCall(slot, binding, sealed) { true }))
        // The third byte from the end is the last letter of "offer", just before its closing quote
        // and bracket. Both the slot and the binding differ from the ones used to seal.
        val other = binding.copyOf().also { it[it.size - 3]++ }
        assertThrows(Exception::class.java) { b.openCall("call_v2_" + hex("x").take(56), other, sealed) { true } }

        // Forty bytes of 7 serve as the session value on both sides.
        val session = ByteArray(40) { 7 }
        assertEquals("ping", String(b.openNearbySession(session, a.sealNearbySession(session, "ping".toByteArray()))))
        val parcel = ByteArray(1024) { it.toByte() }
        val wire = a.sealNearbyParcel(session, parcel)
        assertArrayEquals(parcel, b.openNearbyParcel(session, wire))
        // A different session value makes the IfMatches variant return null instead of throwing.
        assertNull(b.openNearbyParcelIfMatches(ByteArray(40) { 8 }, wire))

        val receipt = JSONArray(listOf("shumim-nearby-receipt-v1", "http://x", "c", "ctx", 1, UUID.randomUUID().toString(), "alice", "bob", hex("m")))
            .toString().toByteArray()
        // Nearby receipt slots take 54 hex digits of the hash of the whole receipt.
        val receiptSlot = "nearby_v1_" + hex(String(receipt)).take(54)
        // No assertion follows: the step passes when openNearbyReceipt does not throw.
        b.openNearbyReceipt(receiptSlot, receipt, a.sealNearbyReceipt(receiptSlot, receipt))
    }

    @Test fun groupMessageNeedsTheSendersKey() {
        val run = UUID.randomUUID()
        val stores = listOf("alice", "bob", "carol").map { CryptoStore(app, "$it|$run") }
        val keys = stores.mapIndexed { i, s -> s.ensureIdentity(listOf("alice", "bob", "carol")[i].toByteArray()) }
        // Bytes as JSON numbers from 0 to 255, the form the pins carry.
        fun numbers(b: ByteArray) = JSONArray(b.map { it.toInt() and 0xff })
        // One pin per member with identity, public key and durable key package, in the same order
        // as stores.
        val pins = JSONArray(stores.mapIndexed { i, s ->
            org.json.JSONObject().put("identity", numbers(listOf("alice", "bob", "carol")[i].toByteArray()))
                .put("public_key", numbers(keys[i])).put("key_package", numbers(s.durableKeyPackage()))
        }).toString().toByteArray()
        stores.forEach { it.trust(agreement) }
        // The first store establishes the group from the pins, and the other two accept its single
        // welcome.
        val welcome = stores[0].establishMany(agreement, "g".toByteArray(), pins)
        stores.drop(1).forEach { it.acceptMany(agreement, welcome, "g".toByteArray(), pins) }
        val wire = stores[1].send("g1", "to all".toByteArray())
        // The third store opens the second store's message given that sender's identity and key.
        assertEquals("to all", String(stores[2].receiveFrom("g1", wire, "bob".toByteArray(), keys[1]) { true }))
        // The second store's identity paired with the third store's key throws, so the sender key
        // is checked against the wire.
        assertThrows(Exception::class.java) { stores[0].receiveFrom("g1", wire, "bob".toByteArray(), keys[2]) { true } }
    }

    @Test fun verificationIsKeptAndTrustCannotChange() {
        val run = UUID.randomUUID()
        val (a, _) = pair(run)
        // Verification is recorded before close, and reopening by the same name must still report
        // it.
        a.verifyByHuman(agreement)
        a.close()
        val reopened = CryptoStore(app, "a|$run")
        assertTrue(reopened.verifiedByHuman(agreement))
        // Once an agreement is trusted, trusting or verifying another one throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { reopened.trust("other".toByteArray()) }
        assertThrows(IllegalStateException::class.java) { reopened.verifyByHuman("other".toByteArray()) }
    }
}

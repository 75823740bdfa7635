/*
 * Builds two AccountDeviceStore instances, one for the owner's phone and one for a browser of the
 * same owner, and opens a PrimaryDeviceMessages engine on each store's current document. The phone
 * creates the context for the browser's prekey and the browser joins. The test then sends and
 * checks receive outcomes, duplicate handling, acknowledgement, and that an engine stops working
 * once its store moves to a newer journal.
 */
package com.welrilio.messenger.mlslab

import java.util.Base64
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The phone's engine for linked devices: one context between the phone and a browser of the same account. */
@RunWith(RobolectricTestRunner::class)
class PrimaryDeviceMessagesTest {
    @Before fun keystore() = TestKeyStore.install()

    private val owner = UUID.randomUUID().toString()
    private val browser = UUID.randomUUID().toString()
    private val context = UUID.randomUUID().toString()

    /**
     * The store name is "server|" plus the id, and the initialize callback returns the bytes
     * "journal <id>".
     */
    private fun store(id: String) = AccountDeviceStore(RuntimeEnvironment.getApplication(), "server|$id")
        .apply { initialize(id.toByteArray()) { _, _ -> "journal $id".toByteArray() } }

    /**
     * The store's primary key in URL-safe Base64 without padding, as each Member gets it here.
     */
    private fun key(store: AccountDeviceStore) = Base64.getUrlEncoder().withoutPadding().encodeToString(store.snapshot().primaryKey)

    @Test
    fun browserOpensThePhonesMessageOnceAndOnlyUnderItsOwnId() {
        val phone = store(owner)
        val web = store(browser)
        val members = listOf(
            PrimaryDeviceMessages.Member(owner, owner, key(phone), null),
            PrimaryDeviceMessages.Member(browser, owner, key(web), Long.MAX_VALUE),
        )
        // Builds a policy for the given self. Its second field is a fresh random UUID on every
        // call, while the other fields stay the same.
        val policy = { self: String -> PrimaryDeviceMessages.Policy(context, UUID.randomUUID().toString(), "0".repeat(64), self, owner, true, false, Long.MAX_VALUE, members) }
        val p = phone.messages(phone.snapshot().document) {}
        val w = web.messages(web.snapshot().document) {}
        // Order matters: the browser publishes one prekey, and each side prepares with one of its
        // own prekey ids. The phone then creates the context with the browser's key package, and
        // the browser joins with what create returned.
        val webKey = w.prekeys(browser, 1).single()
        p.prepare(policy(owner), p.prekeys(owner, 1).single().id)
        w.prepare(policy(browser), webKey.id)
        w.join(policy(browser), p.create(policy(owner), mapOf(browser to webKey.keyPackage)))

        p.send(policy(owner), "m1", "привет", null)
        // After send, the message waits in pending with its wire until acknowledged.
        val wire = p.pending(policy(owner)).single().wire
        val received = w.receiveOutcome(policy(browser), "m1", owner, wire)
        assertEquals(PrimaryDeviceMessages.ReceiveOutcome.Kind.MESSAGE, received.kind)
        assertEquals("привет", received.message.body)
        // Receiving the same id and wire again reports DUPLICATE instead of a second MESSAGE.
        assertEquals(PrimaryDeviceMessages.ReceiveOutcome.Kind.DUPLICATE, w.receiveOutcome(policy(browser), "m1", owner, wire).kind)
        // The same wire under another id throws.
        assertThrows(IllegalStateException::class.java) { w.receiveOutcome(policy(browser), "m2", owner, wire) }
        // Another body under a sent id is refused; the server's acceptance settles the pending send.
        assertThrows(IllegalStateException::class.java) { p.send(policy(owner), "m1", "другое", null) }
        p.acknowledge(policy(owner), "m1", wire)
        // Acknowledging with the sent wire empties pending and marks the stored message as
        // accepted.
        assertTrue(p.pending(policy(owner)).isEmpty())
        assertEquals("accepted", p.stored(policy(owner), "m1").status)
        // An engine opened for an older journal no longer works.
        phone.compareAndSet(phone.snapshot().document, "journal 2".toByteArray())
        assertThrows(IllegalStateException::class.java) { p.stored(policy(owner), "m1") }
    }
}

/*
 * Runs sealed nearby credentials against a local test server under Robolectric. The init block
 * enrols this phone, once per test instance, before any test body runs. sealed() then builds the
 * chain each credential test needs: message database, direct encryption, an authenticated account,
 * the mailbox HTTP client, an issuer, a relay spool scope and a credential vault whose box seals
 * with a fixed in-memory key. Nested use blocks close them all when the test block returns. The
 * carrier test skips that chain and binds a stub carrier service through Robolectric's shadow of
 * the context.
 */
package com.welrilio.messenger.nearby

import android.content.ComponentName
import android.os.SystemClock
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.nearby.chat.RemoteCarrier
import com.welrilio.messenger.nearby.chat.SealedCarrierService
import com.welrilio.messenger.nearby.ipc.ICarrier
import com.welrilio.messenger.nearby.ipc.ICarrierReceiver
import com.welrilio.messenger.nearby.relay.AndroidSealedAccess
import com.welrilio.messenger.nearby.relay.AndroidSealedQueueDatabase
import com.welrilio.messenger.nearby.relay.SealedCredentialVault
import com.welrilio.messenger.nearby.relay.SealedCredentials
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake
import com.welrilio.messenger.nearby.relay.SealedMailboxHttp
import com.welrilio.messenger.nearby.relay.SealedRelaySpool
import com.welrilio.messenger.nearby.relay.SealedRelayTrust
import com.welrilio.messenger.nearby.relay.SealedSecretBox
import com.welrilio.messenger.nearby.relay.SealedSecretCipher
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.PendingEnrollment
import com.welrilio.messenger.network.TestKeyStore
import com.welrilio.messenger.startStandIn
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Sealed nearby credentials against the server stand-in, wired as AndroidSealedCredentials.open wires them but with the
 * vault's wrapping key in memory (AndroidSealedSecretBox needs a Keystore key that hides its bytes, which Robolectric lacks).
 */
@RunWith(RobolectricTestRunner::class)
class SealedModeTest {
    /**
     * Each test instance starts its own server; stop() shuts it down after the test.
     */
    private val server = startStandIn()
    private val context = RuntimeEnvironment.getApplication()
    private val config = NetworkConfig(server.url)
    private val phone = DeviceIdentity(context).id

    init {
        // Installed before the enrollment steps below, which need key storage that Robolectric
        // does not provide on its own.
        TestKeyStore.install()
        // This phone joins the way redeemInvite and saveEnrollment do.
        runBlocking {
            val enrollment = PendingEnrollment(context, config, phone, "invite")
            // The prepared enrollment goes into redeem, so the returned credential belongs to the
            // pending enrollment that clear() drops below.
            val redeemed = InviteClient(config, phone).redeem(server.bootstrapInvite, "Аня", "fox", enrollment.prepare())
            // Save, activation mark and clear run in that order, so the pending enrollment is
            // discarded only after the credential is stored.
            PendingEnrollment.withCurrentIdentity(DeviceIdentity(context), phone) {
                DeviceCredentialStore(context).save(redeemed.credential)
                ActivationStore(context).markActivated(redeemed.displayName, redeemed.avatarId)
                enrollment.clear()
            }
        }
    }

    @After
    fun stop() = server.stop()

    private fun sealed(block: (SealedCredentialVault, SealedCredentials) -> Unit) = MessageDatabase(context).use { database ->
        val encryption = DirectEncryption(database, config.encryptionServerId, phone) { _, _, _ -> error("offline") }
        NearbyAccountGuard.authenticated(context, phone) {}.use { account ->
            val access = AndroidSealedAccess(database, encryption, phone, config.encryptionServerId, account)
            // Read once from the credential saved in init; the !! throws if init stored none.
            val header = DeviceCredentialStore(context).load(phone)!!.authorizationHeader
            SealedMailboxHttp(SealedMailboxHttp.baseUrl(config.serverUrl), { header }).use { http ->
                val request = { method: String, path: String, body: String? -> http.credential(method, path, body) {} }
                // The issuer's id and public key bind the spool scope here and the relay trust in
                // the handshake test.
                val issuer = SealedCredentials.authority(request) {}
                val scope = SealedRelaySpool.Scope(config.encryptionServerId, phone, issuer.id, issuer.publicKey)
                val key = SecretKeySpec(ByteArray(32), "AES")
                // initialize does nothing; seal and open hand the binding and data straight to
                // SealedSecretCipher with the in-memory key.
                val box = object : SealedSecretBox {
                    override fun initialize() = Unit
                    override fun seal(binding: ByteArray, plaintext: ByteArray) = SealedSecretCipher.seal(key, binding, plaintext)
                    override fun open(binding: ByteArray, ciphertext: ByteArray) = SealedSecretCipher.open(key, binding, ciphertext)
                }
                val db = AndroidSealedQueueDatabase(context, scope, AndroidSealedQueueDatabase.Purpose.CREDENTIALS)
                // The clock lambda builds a fresh RelayClock from wall time and elapsed realtime
                // whenever the vault calls it.
                SealedCredentialVault(db, scope, box, access) { RelayClock(System.currentTimeMillis(), SystemClock.elapsedRealtime(), 1) }
                    .use { vault -> block(vault, SealedCredentials(vault, access, request)) }
            }
        }
    }

    @Test
    fun phoneEnrolsAsHelperOnce() = sealed { vault, credentials ->
        credentials.enable()
        // enable() has to come first; helper() then enrols the phone as a helper.
        val ticket = credentials.helper()
        assertTrue(vault.enrollments().single().ready)
        // A second helper() returns the same ticket, and the vault still holds one ready
        // enrollment.
        assertEquals(ticket, credentials.helper())
    }

    @Test
    fun helpersPairThroughOffersThatFitOneAdvertisement() = sealed { vault, credentials ->
        credentials.enable()
        val credential = SealedDiscoveryHandshake.credential(vault, credentials.helper())
        val trust = SealedRelayTrust(vault.scope.authority, vault.scope.issuerPublic)
        // Finder and host each get a 32-character destination; the host also takes the finder's
        // seek() output, a name and another 32-character string.
        val finder = SealedDiscoveryHandshake.Finder(trust, credential, "a".repeat(32), {}, { true })
        val host = SealedDiscoveryHandshake.Host(trust, credential, "b".repeat(32), finder.seek(), "DIRECT-sh-shumIM-0a1b2c3d",
            "p".repeat(32), {}, { true })
        val offer = host.offer()
        // NearbyDiscovery.advertise takes 217..600 bytes.
        assertTrue(offer.size <= 600)
        // Raising one byte in the middle of a copy must make accept throw, so a changed offer is
        // rejected.
        assertThrows(Exception::class.java) { finder.accept(offer.copyOf().also { it[offer.size / 2] = it[offer.size / 2].inc() }) }
        // The finder's agreement carries its own connection plus the join message the host
        // accepts.
        val agreement = finder.accept(offer)
        val found = agreement.connection
        val hosted = host.accept(agreement.join)
        // Both sides must agree on session and invitation, and each records the other's
        // destination as its peer.
        assertEquals(listOf(found.session, found.invitation, "b".repeat(32)), listOf(hosted.session, hosted.invitation, found.peerDestination))
        assertEquals("a".repeat(32), hosted.peerDestination)
    }

    /** A sealed carrier closed while its service lingers past the wait still hands the service on to the next one. */
    @Test
    fun closedSealedCarrierLetsTheNextOneBind() = runTest {
        val endpoint = "c".repeat(32)
        // The stub answers prepare and open with the fixed endpoint and echoes payloads back, so
        // prepare's result shows which binder the carrier reached.
        val service = object : ICarrier.Stub() {
            override fun prepare() = endpoint
            override fun open(peer: String, service: String, create: Boolean, receiver: ICarrierReceiver) = endpoint
            override fun send(peer: String, payload: ByteArray, maximumBytes: Int) = payload
            override fun announce() = Unit
            override fun close() = Unit
        }
        shadowOf(context).run {
            setComponentNameAndServiceForBindService(ComponentName(context, SealedCarrierService::class.java), service)
            // Binding connects at once instead of waiting for the main looper.
            setBindServiceCallsOnServiceConnectedDirectly(true)
            // As on a phone, unbinding reports no disconnect: the binder dies only with the service's process.
            setUnbindServiceCallsOnServiceDisconnected(false)
        }
        // The first carrier binds, prepares and closes; with no disconnect reported, the second
        // must still bind and get the endpoint back from prepare.
        RemoteCarrier(context, {}, sealed = true).run { prepare(); close() }
        RemoteCarrier(context, {}, sealed = true).run { assertEquals(endpoint, prepare()); close() }
    }
}

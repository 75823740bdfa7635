package com.welrilio.messenger.network

import android.app.Activity
import android.content.Context
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.media.MusicSeed
import com.welrilio.stubserver.StubServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Account jobs of the network part, through its clients, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    companion object {
        lateinit var server: StubServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = StubServer.start(0)
            System.setProperty("messenger.serverUrl", server.url)
            TestKeyStore.install()
            LocalHttps.install()
        }

        @JvmStatic @AfterClass
        fun stopServer() {
            System.clearProperty("messenger.serverUrl")
            server.stop()
        }
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val config get() = NetworkConfig.fromBuild()
    private val phone get() = DeviceIdentity(context).id
    private val stored get() = DeviceCredentialStore(context).load(phone)!!

    /** This phone joins the way redeemInvite and saveEnrollment do. */
    private fun joinPhone(code: String = server.bootstrapInvite) = runBlocking {
        val enrollment = PendingEnrollment(context, config, phone, "invite")
        val redeemed = InviteClient(config, phone).redeem(code, "Аня", "fox", enrollment.prepare())
        PendingEnrollment.withCurrentIdentity(DeviceIdentity(context), phone) {
            DeviceCredentialStore(context).save(redeemed.credential)
            ActivationStore(context).markActivated(redeemed.displayName, redeemed.avatarId)
            enrollment.clear()
        }
        redeemed
    }

    /** Another device; its credential lives only here. */
    private fun peer(code: String) = runBlocking { InviteClient(config, UUID.randomUUID().toString()).redeem(code, "Боря", "owl").credential }

    private fun http(credential: DeviceCredential) = HttpMessageTransport(config) { credential.authorizationHeader }

    private fun invites() = InviteClient(config, phone) { stored.authorizationHeader }

    private fun me(credential: DeviceCredential) = JSONObject(http(credential).request("GET", "/v1/me", null))

    @Test
    fun redeemedInviteActivatesPhoneWithStoredCredential() {
        val joined = joinPhone(server.createInvite(false))
        assertTrue(ActivationStore(context).isActivated)
        assertEquals(joined.credential.secret, stored.secret)
        assertEquals(phone, JSONObject(authenticatedTransport(context).request("GET", "/v2/me", null)).getJSONObject("participant").getString("deviceId"))
    }

    @Test
    fun createdInviteLetsOneDeviceJoin() = runBlocking<Unit> {
        joinPhone()
        val code = invites().create(canInvite = false).code
        peer(code)
        assertThrows(TransportException::class.java) { peer(code) }
    }

    @Test
    fun nameAvatarAndMoodReachServer() = runBlocking<Unit> {
        joinPhone()
        invites().updateName("Аня К.")
        invites().updateAvatar("owl")
        assertEquals("mood_002", invites().updateMood("mood_002")?.id)
        val participant = me(stored).getJSONObject("participant")
        assertEquals("Аня К.", participant.getString("displayName"))
        assertEquals("owl", participant.getString("avatarId"))
        assertEquals("mood_002", participant.getJSONObject("mood").getString("id"))
    }

    @Test
    fun revokedParticipantLosesAccessAndWrongSecretNeedsSignIn() = runBlocking<Unit> {
        joinPhone()
        val other = peer(invites().create(canInvite = false).code)
        invites().revokeParticipant(other.deviceId)
        val revoked = assertThrows(TransportException::class.java) { me(other) }
        assertEquals("device_revoked", revoked.errorCode)
        assertFalse(revoked.authenticationRequired)
        val forged = DeviceCredential.create(phone, "B".repeat(43))!!
        assertTrue(assertThrows(TransportException::class.java) { me(forged) }.authenticationRequired)
    }

    @Test
    fun migrationCodeMovesAccountToThisPhone() = runBlocking<Unit> {
        val old = peer(server.createInvite(false))
        val code = server.migrationCode(old.deviceId).chunked(4).joinToString("-").lowercase()
        val enrollment = PendingEnrollment(context, config, old.deviceId, "migration")
        val moved = DeviceMigrationClient(config.serverUrl, old.deviceId).migrate(code, enrollment.prepare())
        assertEquals(enrollment.candidate()!!.secret, moved.secret)
        assertEquals(old.deviceId, me(moved).getJSONObject("participant").getString("deviceId"))
        assertTrue(assertThrows(TransportException::class.java) { me(old) }.authenticationRequired)
    }

    @Test
    fun interruptedEnrollmentResumes() = runBlocking<Unit> {
        val pending = PendingEnrollment(context, config, phone, "invite").prepare()
        InviteClient(config, phone).redeem(server.createInvite(false), "Аня", "fox", pending)
        // The app stopped before saving; a new start recovers the same credential from the server.
        val resumed = PendingEnrollment(context, config, phone, "invite").recover()!!
        assertEquals(pending.secret, resumed.credential.secret)
        assertEquals("Аня", resumed.displayName)
    }

    @Test
    fun shumNumbersLookUpBlockAndUnblock() = runBlocking<Unit> {
        joinPhone()
        val other = peer(server.createInvite(false))
        val numbers = ShumNumberClient(authenticatedTransport(context)::request)
        val found = numbers.find(me(other).getJSONObject("shumNumberOwn").getString("number"))
        assertEquals(other.deviceId, found.deviceId)
        for (blocked in listOf(true, false)) {
            // As SocialMessageTransport.prepareSync runs a queued number operation.
            val operation = shumNumberOperationRequest(
                UUID.randomUUID().toString(),
                JSONObject().put("kind", "number-block").put("peerDeviceId", other.deviceId).put("blocked", blocked),
            )!!
            authenticatedTransport(context).request(operation.method, operation.path, operation.body.toString())
            assertEquals(blocked, numbers.blocks().any { it.deviceId == other.deviceId })
        }
    }

    @Test
    fun contactSeesPhoneOnline() = runBlocking<Unit> {
        joinPhone()
        val contact = peer(invites().create(canInvite = false).code)
        AppForeground.onActivityResumed(Robolectric.buildActivity(Activity::class.java).get())
        InternetPresence.update(context)
        val presence = JSONObject(http(contact).request("GET", "/v2/presence/$phone", null)).getJSONObject("presence")
        assertTrue(presence.getBoolean("online"))
    }

    @Test
    fun textRewriteAndMusicDiscoveryReachServer() = runBlocking<Unit> {
        joinPhone()
        val text = TextStyleHttp(server.url.replace("127.0.0.1", "localhost"), { stored }, allowLoopback = true)
        assertTrue("formal" in text.capabilities().styles)
        assertEquals("Привет. Как дела.", text.rewrite("привет. как дела?", "formal"))
        val seed = MusicSeed("Кино", "Группа крови")
        assertEquals(listOf(seed), MusicDiscoveryHttp(LocalHttps.url(server.url), { stored }).suggest(listOf(seed), emptyList(), personal = false))
    }
}

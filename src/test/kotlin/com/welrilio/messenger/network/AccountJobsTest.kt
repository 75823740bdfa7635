/*
 * Exercises account jobs against a local test server shared by the whole class, either through the
 * network clients directly or by driving MainActivity with Compose test tags. Each test joins this
 * phone first, usually through redeemInvite, and may add peer devices whose credentials live only
 * in the test. The helpers re-read the phone id and stored credential on every access, so a test
 * sees the identity that is current after a rejoin or logout. settleSyncs runs after every test so
 * one test's sync passes do not reach into the next.
 */
package com.welrilio.messenger.network

import android.app.Activity
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.MainActivity
import com.welrilio.messenger.RejoinCoordinator
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.TextStyleDraft
import com.welrilio.messenger.internetRoute
import com.welrilio.messenger.joinWith
import com.welrilio.messenger.launchApp
import com.welrilio.messenger.settleSyncs
import com.welrilio.messenger.waitRunningMain
import org.junit.After
import com.welrilio.messenger.media.MusicSeed
import com.welrilio.messenger.redeemInvite
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Account jobs of the network part, through its clients or through MainActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Empty rule: tests start the app themselves through launchApp, and the rule only finds and
     * drives its nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        // One server for all tests in the class, so state set on it, such as socialProtocol, must
        // be put back by the test that changed it.
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub

        @JvmStatic @BeforeClass
        fun install() {
            // Installed once for the class, before any test stores credentials.
            TestKeyStore.install()
        }
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val config get() = NetworkConfig.fromBuild()
    /**
     * A getter, not a value: revokedPhoneRejoinsUnderNewIdentity relies on reading a new id after
     * the rejoin.
     */
    private val phone get() = DeviceIdentity(context).id
    /**
     * Throws through !! when this phone has not joined yet.
     */
    private val stored get() = DeviceCredentialStore(context).load(phone)!!

    /** This phone joins through the app's own redeemInvite, as the welcome screen runs it. */
    private fun joinPhone(code: String = server.bootstrapInvite) = runBlocking {
        // The activity is built but not created; redeemInvite only needs it as the context it runs
        // in.
        redeemInvite(Robolectric.buildActivity(MainActivity::class.java).get(), code, "Аня", "fox", phone)
    }

    /** Another device; its credential lives only here. */
    private fun peer(code: String) = runBlocking { InviteClient(config, UUID.randomUUID().toString()).redeem(code, "Боря", "owl").credential }

    private fun http(credential: DeviceCredential) = HttpMessageTransport(config) { credential.authorizationHeader }

    /**
     * The header lambda reloads the stored credential on each request.
     */
    private fun invites() = InviteClient(config, phone) { stored.authorizationHeader }

    private fun me(credential: DeviceCredential) = JSONObject(http(credential).request("GET", "/v1/me", null))

    /**
     * Returns once at least one node matches, or fails after 20 seconds.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the node once it is enabled, scrolled into view first on a page that scrolls. */
    private fun tap(tag: String, scroll: Boolean = false) {
        waitFor(hasTestTag(tag) and isEnabled())
        // Scrolling happens only when asked, since performScrollTo needs a scrollable parent.
        compose.onNodeWithTag(tag).apply { if (scroll) performScrollTo() }.performClick()
    }

    /** A closed app's last sync passes end before the next test: see settleSyncs. */
    @After fun settle() = settleSyncs()

    @Test
    fun nameAvatarAndMoodReachServer() = runBlocking<Unit> {
        joinPhone()
        invites().updateName("Аня К.")
        invites().updateAvatar("owl")
        // updateMood returns the mood the server kept, or null, so its id is checked before
        // reading /v1/me.
        assertEquals("mood_002", invites().updateMood("mood_002")?.id)
        val participant = me(stored).getJSONObject("participant")
        assertEquals("Аня К.", participant.getString("displayName"))
        assertEquals("owl", participant.getString("avatarId"))
        assertEquals("mood_002", participant.getJSONObject("mood").getString("id"))
    }

    @Test
    fun revokedPhoneRejoinsUnderNewIdentity() = runBlocking<Unit> {
        val owner = peer(server.bootstrapInvite)
        // Client signed as the owner peer, whose invite this phone then joins with.
        val ownerInvites = InviteClient(config, owner.deviceId) { owner.authorizationHeader }
        joinPhone(ownerInvites.create(canInvite = false).code)
        val revoked = phone
        ownerInvites.revokeParticipant(revoked)
        val chats = ChatRepository.get(context)
        internetRoute()
        // The sync after the revoke reports it as revoked access, not as a plain authentication
        // failure.
        chats.syncNow()
        assertTrue(chats.accessRevoked.value)
        assertFalse(chats.authenticationRequired.value)
        // As the access-revoked screen's button does; the phone then joins again with a new invite.
        RejoinCoordinator(context).begin()
        assertFalse(ActivationStore(context).isActivated)
        joinPhone(server.createInvite(false))
        // phone is re-read here, so a new identity after the rejoin gives a different id.
        assertNotEquals(revoked, phone)
    }

    @Test
    fun interruptedLogoutIsFinishedAtNextStart() {
        joinPhone()
        // leave() records the logout before tearing anything down; the process ended right after.
        val pending = AccountStorage.begin(context, phone, config.encryptionServerId)
        launchApp().close()
        // Starting and closing the app finishes the logout: the pending record is gone and the
        // identity it named as next is now the phone's id.
        assertNull(AccountStorage.pending(context))
        assertEquals(pending.next, phone)
        assertFalse(ActivationStore(context).isActivated)
    }

    @Test
    fun migrationCodeMovesAccountToThisPhone() = runBlocking<Unit> {
        val old = peer(server.createInvite(false))
        // The code is sent grouped by fours with dashes and in lower case, for example "ABCDEFGH"
        // as "abcd-efgh", so the client must accept formatted input.
        val code = server.migrationCode(old.deviceId).chunked(4).joinToString("-").lowercase()
        val enrollment = PendingEnrollment(context, config, old.deviceId, "migration")
        val moved = DeviceMigrationClient(config.serverUrl, old.deviceId).migrate(code, enrollment.prepare())
        // The moved credential carries the secret of the enrollment prepared on this phone.
        assertEquals(enrollment.candidate()!!.secret, moved.secret)
        assertEquals(old.deviceId, me(moved).getJSONObject("participant").getString("deviceId"))
        // The old device's credential is refused with authenticationRequired once the account has
        // moved.
        assertTrue(assertThrows(TransportException::class.java) { me(old) }.authenticationRequired)
    }

    @Test
    fun interruptedEnrollmentResumes() = runBlocking<Unit> {
        // The prepared enrollment is redeemed but never saved, as if the app stopped right after
        // the server answered.
        val pending = PendingEnrollment(context, config, phone, "invite").prepare()
        InviteClient(config, phone).redeem(server.createInvite(false), "Аня", "fox", pending)
        // The app stopped before saving; a new start recovers the same credential from the server.
        val resumed = PendingEnrollment(context, config, phone, "invite").recover()!!
        // A fresh PendingEnrollment recovers the same secret and display name from the server.
        assertEquals(pending.secret, resumed.credential.secret)
        assertEquals("Аня", resumed.displayName)
    }

    @Test
    fun foundShumNumberIsBlockedThroughTheQueue() = runBlocking<Unit> {
        joinPhone()
        val other = peer(server.createInvite(false))
        val chats = ChatRepository.get(context)
        internetRoute()
        chats.syncNow()
        // The peer's own number is fetched with its credential and looked up through the phone's
        // repository.
        val found = chats.findShumNumber(ShumNumberClient(http(other)::request).own().number)
        // The block is only queued; syncNow(true) sends it, and the block list must then hold the
        // peer alone.
        chats.enqueueShumNumberCommand(phone, JSONObject().put("kind", "number-block").put("peerDeviceId", found.deviceId).put("blocked", true))
        chats.syncNow(true)
        assertEquals(listOf(other.deviceId), chats.shumNumberBlocks().map { it.deviceId })
    }

    @Test
    fun contactSeesPhoneOnline() = runBlocking<Unit> {
        joinPhone()
        val contact = peer(invites().create(canInvite = false).code)
        // Marks the app as in the foreground so the presence update reports the phone online.
        AppForeground.onActivityResumed(Robolectric.buildActivity(Activity::class.java).get())
        InternetPresence.update(context)
        // Read with the contact's credential, as another device would see this phone.
        val presence = JSONObject(http(contact).request("GET", "/v2/presence/$phone", null)).getJSONObject("presence")
        assertTrue(presence.getBoolean("online"))
    }

    @Test
    fun restyledTextGetsItsEmojiBack() = runBlocking<Unit> {
        joinPhone()
        // As the text style editor joins them: the emoji goes out as a placeholder and is put back into the answer.
        val draft = TextStyleDraft.prepare("привет :shumim:cats:purr: как дела?")
        val answer = TextStyleHttp(server.url, { stored }).rewrite(draft.requestText, "formal")
        assertTrue(":shumim:cats:purr:" in draft.restore(answer))
    }

    @Test
    fun musicSuggestionsComeOncePerTrack() = runBlocking<Unit> {
        joinPhone()
        // A collection that names one track in two spellings; picks kept with its other track name both, the app keeps one.
        val seeds = listOf(MusicSeed("Кино", "Группа крови"), MusicSeed("КИНО!", "Группа крови"))
        val http = MusicDiscoveryHttp(server.url, { stored })
        val star = MusicSeed("Кино", "Звезда по имени Солнце")
        // The personal call is sent with both spellings and the second track.
        http.suggest(seeds + star, emptyList(), personal = true)
        // Asking for the second track alone returns its kept pick once, under the first spelling,
        // instead of both.
        assertEquals(seeds.take(1), http.suggest(listOf(star), emptyList(), personal = false))
    }

    @Test
    fun withoutSocialModeTheParticipantsScreenListsAndRevokes() {
        // Turned off for this test only; the finally block sets it back because the server is
        // shared by the class.
        server.socialProtocol = 0
        try {
            joinPhone()
            val boris = peer(runBlocking { invites().create(canInvite = false).code })
            launchApp().use {
                // The chat without social mode; its back button opens the participants.
                tap("chat-back")
                // The stand-in's node lists every device this class joined.
                waitFor(hasTestTag("participants-list"))
                compose.onNodeWithTag("participants-list").performScrollToNode(hasTestTag("participant-row-$phone"))
                compose.onNodeWithTag("participants-list").performScrollToNode(hasTestTag("participant-row-${boris.deviceId}"))
                tap("revoke-participant-${boris.deviceId}")
                tap("confirm-revoke-participant")
                // Waits until the revoke dialog is gone, so the revoke has been sent before the
                // check below.
                compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("revoke-participant-dialog")).fetchSemanticsNodes().isEmpty() }
            }
            // The revoked peer's own request now fails with device_revoked.
            assertEquals("device_revoked", assertThrows(TransportException::class.java) { me(boris) }.errorCode)
        } finally {
            server.socialProtocol = 1
        }
    }

    @Test
    fun savedRecoveryCodeLetsTheAccountLogOut() = launchApp().use { scenario ->
        compose.joinWith(server.createInvite(false))
        tap("open-settings")
        tap("logout", scroll = true)
        tap("logout-recovery")
        // Creates a recovery code, confirms it was saved and finishes; the submit step is tapped
        // twice because the flow asks twice.
        listOf("recovery-create-code", "recovery-submit", "recovery-code-saved", "recovery-submit", "recovery-done").forEach { tap(it, scroll = true) }
        tap("open-settings")
        tap("logout", scroll = true)
        // With the recovery code saved, logout only needs this confirmation and the final confirm.
        tap("logout-code-saved")
        tap("logout-confirm")
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        // Logout closes the activity; the wait ends once it is finishing, and the phone must then
        // be deactivated.
        compose.waitRunningMain(20_000) { activity.isFinishing }
        assertFalse(ActivationStore(context).isActivated)
    }

    @Test
    fun contactBlockedFromItsDialogReachesTheServer() = launchApp().use {
        val owner = peer(server.bootstrapInvite)
        compose.joinWith(runBlocking { InviteClient(config, owner.deviceId) { owner.authorizationHeader }.create(false).code })
        tap("personal-contacts")
        tap("contact-profile-${owner.deviceId}")
        tap("contact-block")
        // Polls the server's block list with the phone's credential until the owner appears or 20
        // seconds pass.
        compose.waitRunningMain(20_000) {
            runBlocking { ShumNumberClient(http(stored)::request).blocks() }.any { it.deviceId == owner.deviceId }
        }
    }
}

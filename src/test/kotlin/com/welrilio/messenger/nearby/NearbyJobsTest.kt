/*
 * Holds two kinds of test. Compose UI flows of the nearby feature run through the launched app or
 * through a bare activity. A full sealed-parcel path runs across several simulated phones. Phone
 * gives each simulated device its own preferences, databases and files under a named directory, so
 * devices built on the one Robolectric application do not share state. The parcel test pairs two
 * phones, seals an offline message on one, and hands it over a discovery handshake and SealedRadio
 * to a third device. That device's SealedSyncService then delivers it to the local server, and the
 * contact's sync reads it. A class-wide LocalServer backs every test, and settleSyncs runs after
 * each one.
 */
package com.welrilio.messenger.nearby

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.bootCount
import com.welrilio.messenger.internetRoute
import com.welrilio.messenger.joinWith
import com.welrilio.messenger.launchApp
import com.welrilio.messenger.settleSyncs
import com.welrilio.messenger.ui.NearbyConnectionDialog
import com.welrilio.messenger.ui.NearbyPage
import org.junit.After
import com.welrilio.messenger.nearby.relay.AndroidSealedCredentials
import com.welrilio.messenger.nearby.relay.AndroidSealedMode
import com.welrilio.messenger.nearby.relay.SealedDiscoveryHandshake
import com.welrilio.messenger.nearby.relay.SealedEncounterService
import com.welrilio.messenger.nearby.relay.SealedPeerRoute
import com.welrilio.messenger.nearby.relay.SealedRadio
import com.welrilio.messenger.nearby.relay.SealedRelaySpool
import com.welrilio.messenger.nearby.relay.SealedRelayTrust
import com.welrilio.messenger.nearby.relay.SealedSyncService
import com.welrilio.messenger.network.ChatDevice
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.TestKeyStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The nearby relay as a user reaches it from the chat list, and a sealed parcel's way over the server stand-in's mailbox. */
@RunWith(RobolectricTestRunner::class)
class NearbyJobsTest {
    /**
     * An empty rule: the activities come from launchApp or from Robolectric.buildActivity, and the
     * rule only finds and drives their nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = RuntimeEnvironment.getApplication()

    /** A closed app's last sync passes end before the next test: see settleSyncs. */
    @After fun settle() = settleSyncs()

    @Test
    fun entryOpensTheMeetingsOverviewWhoseHelpShowsThreeRouteSchemes() {
        // Used with use so that the launched app is closed when the block ends, even if a wait
        // times out.
        launchApp().use {
            // Joins with a fresh invite from the class's local server.
            compose.joinWith(local.stub.createInvite(true))
            compose.onNodeWithTag("open-nearby").performClick()
            // Waits up to 20 seconds for the overview's text before opening its help.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Выбрать собеседника")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("nearby-open-help").performScrollTo().performClick()
            // Each of the three help texts must appear, matched as a substring.
            listOf("Рядом — напрямую", "Через помощников", "Помощник вышел в интернет").forEach {
                compose.waitUntil(20_000) { compose.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() }
            }
        }
    }

    @Test
    fun stoppingARelayOnTheQueuePageAsksFirstAndThenSendsTheCancel() {
        // An item with canCancel set. Its cancel tag below is built from its id "r1".
        val item = NearbyRelayPanel.Item("r1", "Боря", "Помощник", "привет", "Ждёт встречи", 30, canCancel = true)
        val cancelled = mutableListOf<NearbyRelayPanel.Item>()
        // Renders the dialog alone in a plain activity, opened straight on the queue page, so no
        // account or server is needed.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            NearbyConnectionDialog("Боря", optionLocked = false, onTurn = {}, onStop = {}, onDismiss = {}, relayPanel = NearbyRelayPanel(true, 0, 0, 0, listOf(item)),
                initialPage = NearbyPage.QUEUE, onCancelRelay = { cancelled += it })
        }
        compose.onNodeWithTag("relay-cancel-r1").performScrollTo().performClick()
        compose.onNodeWithTag("relay-confirm-cancel").performClick()
        // The callback is checked only after the confirm click, and it must have received exactly
        // this item once.
        assertEquals(listOf(item), cancelled)
    }

    /** Another phone in this test: its own preferences and files beside the app's. */
    private class Phone(base: Context, private val name: String) : ContextWrapper(base) {
        /**
         * A directory named after the phone, beside the app's own data directory.
         */
        private val root = File(base.filesDir.parentFile, name)
        /**
         * Returns itself, so code that asks for the application context keeps the phone's
         * overrides.
         */
        override fun getApplicationContext() = this
        /**
         * The name prefix keeps each phone's preference files apart from the app's and from each
         * other's.
         */
        override fun getSharedPreferences(file: String, mode: Int) = super.getSharedPreferences("$name-$file", mode)
        /**
         * Creates the parent directories on each call, so a database can be opened at the returned
         * path.
         */
        override fun getDatabasePath(file: String) = File(root, "databases/$file").also { it.parentFile!!.mkdirs() }
        override fun getNoBackupFilesDir() = File(root, "no_backup").also { it.mkdirs() }
        override fun getFilesDir() = File(root, "files").also { it.mkdirs() }
        override fun getCacheDir() = File(root, "cache").also { it.mkdirs() }
    }

    /** The device's account signed in on [phone], as redeemInvite leaves it. */
    private fun ChatDevice.signedIn(phone: Context) = apply {
        // Saves the device's credential and marks activation in the given phone's stores, so
        // anything built on that context finds a signed-in account.
        DeviceCredentialStore(phone).save(credential)
        ActivationStore(phone).markActivated("Аня", "fox")
    }

    @Test
    fun preparingAheadMakesTheContactsChatReadyWithoutInternet() {
        TestKeyStore.install()
        val borya = Phone(context, "borya")
        // The app's own context is one side of the pair, and the simulated phone is the contact.
        val (a, b, chat) = ChatDevice.protectedPair(context, local.stub.bootstrapInvite, contact = borya, contactPhone = DeviceIdentity(borya).id)
        // Each device confirms the chat code it reads from its own encryption status, passing null
        // and false for the remaining options.
        listOf(a, b).forEach { runBlocking { it.repository.configureEncryption(chat, it.transport.encryption.status(chat).code, null, false) } }
        a.signedIn(context)
        launchApp().use {
            // Signed in already: the app opens on the chat list.
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("open-nearby")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("open-nearby").performClick()
            compose.onNodeWithTag("nearby-choose-chat").performScrollTo().performClick()
            // The picker's rows come with the dialog's readiness, read off the main thread.
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("nearby-select-$chat")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("nearby-select-$chat").performScrollTo().performClick()
            // Waits until the prepare button is both present and enabled before clicking it.
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("nearby-prepare") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("nearby-prepare").performScrollTo().performClick()
            // The longest wait in the class, for the ready text to appear after preparing.
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("Готово без интернета")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /**
     * Opens a device's sealed credentials from its database with cachedOnly = true and closes them
     * once block returns, through use.
     */
    private fun <T> sealed(phone: Context, device: ChatDevice, block: (AndroidSealedCredentials) -> T): T =
        AndroidSealedCredentials.open(phone, device.database, device.transport.encryption, device.id, NetworkConfig.fromBuild(), cachedOnly = true).use(block)

    @Test
    fun parcelSealedOfflineReachesTheMailboxThroughTheSyncServiceAndTheContactOpensIt() {
        TestKeyStore.install()
        internetRoute()
        bootCount()
        val anya = Phone(context, "anya")
        val borya = Phone(context, "borya")
        // Both sides of the pair are simulated phones, which leaves the app's own context free for
        // the helper.
        val (a, b, chat) = ChatDevice.protectedPair(anya, local.stub.bootstrapInvite, DeviceIdentity(anya).id, borya, DeviceIdentity(borya).id)
        a.signedIn(anya)
        b.signedIn(borya)
        // Both compare the chat's code, as nearby messaging asks.
        listOf(a, b).forEach { runBlocking { it.repository.configureEncryption(chat, it.transport.encryption.status(chat).code, null, false) } }
        // This phone, a stranger to both, helps.
        val helper = ChatDevice(context, local.stub.bootstrapInvite, DeviceIdentity(context).id).sync().signedIn(context)
        // Sealed mode is prepared on all three devices. Only the sender passes the chat.
        AndroidSealedMode(anya).prepare(chat, a.id)
        AndroidSealedMode(borya).prepare(null, b.id)
        AndroidSealedMode(context).prepare(null, helper.id)
        // Аня writes with no connection; her meeting's outbox pass seals it, and the radio hands it to this phone.
        a.repository.updateDraft("без сети")
        // enqueueDraft must report true.
        assertTrue(runBlocking { a.repository.enqueueDraft() })
        // The meeting's own pass: it seals the message, then stops at Wi-Fi Direct, which this host lacks.
        SealedEncounterService.createBackend(anya, a.id, NetworkConfig.fromBuild()).use { runCatching { runBlocking { it.meet {} } } }
        sealed(anya, a) { source ->
            val parcel = source.source.radioPending().single()
            // The sending route comes from the parcel and the ticket of the latest ready
            // enrollment. The test expects a route, hence the !!.
            val sending = source.source.handoffRoute(parcel, source.vault.enrollments().last { it.ready }.ticket)!!
            sealed(context, helper) { carrier ->
                val ticket = carrier.vault.enrollments().last { it.ready }.ticket
                // The helper resolves a route that takes from any peer, since both target fields
                // are null.
                val taking = SealedPeerRoute.resolve(carrier.vault, SealedRelaySpool.PeerTarget(null, null), ticket)!!
                // Both handshake sides trust the authority and issuer key of the sender's vault
                // scope.
                val trust = SealedRelayTrust(source.vault.scope.authority, source.vault.scope.issuerPublic)
                val finder = SealedDiscoveryHandshake.Finder(trust, sending.credential, "a".repeat(32), {}, sending::accepts)
                // The host answers the finder's seek. The finder then accepts the host's offer,
                // which yields the join for the host and the finder's connection.
                val host = SealedDiscoveryHandshake.Host(trust, taking.credential, "b".repeat(32), finder.seek(),
                    "DIRECT-sh-shumIM-0a1b2c3d", "p".repeat(32), {}, taking::accepts)
                val agreement = finder.accept(host.offer())
                // Two SealedRadio ends over the handshake's two connections. sendSource hands the
                // parcel straight to the helper's receive within this process.
                val taken = SealedRadio(host.accept(agreement.join), taking.identity, carrier.helper, carrier.source.radioSource(), NearbyRelayBudget(), {})
                val radio = SealedRadio(agreement.connection, sending.identity, source.helper, source.source.radioSource(), NearbyRelayBudget(), {})
                assertTrue(radio.sendSource(parcel, taken::receive))
            }
        }
        // Back online, this phone's delivery service takes the parcel to the mailbox.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val service = Robolectric.buildService(SealedSyncService::class.java).create()
        // Started with the helper's id as expectedOwner.
        service.get().onStartCommand(Intent(SealedSyncService.START).putExtra("expectedOwner", helper.id), 0, 1)
        // Waits for at least one completed pass, then destroys the service and waits until it
        // reports that it is no longer running.
        until { SealedSyncService.passes.value > 0 }
        service.destroy()
        until { !SealedSyncService.running.value }
        // Боря's next sync opens it from the mailbox.
        b.transport.attachNearbyInternet(borya)
        runBlocking { b.repository.syncNow() }
        // The contact's stored chat ends with the message that was sealed offline.
        assertEquals("без сети", b.database.readAll(chat).last().body)
    }

    /**
     * Polls up to 400 times, idling the main looper and sleeping 50 ms between checks, about 20
     * seconds in all, then fails with "timed out".
     */
    private fun until(done: () -> Boolean) {
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(50) }
        error("timed out")
    }

    companion object {
        /**
         * One LocalServer for the whole class, as a ClassRule. Its stub gives the invites each
         * test joins with.
         */
        @get:ClassRule @JvmStatic val local = LocalServer()
    }
}

package com.welrilio.messenger

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollToNode
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.HttpMessageTransport
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.ProcessSyncCoordinator
import com.welrilio.messenger.network.SyncRunResult
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrilio.messenger.i18n.AppLanguage
import com.welrilio.messenger.network.SyncDiagnostics
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.welrilio.messenger.network.TestKeyStore
import com.welrilio.messenger.ui.WallpaperSelection
import com.welrilio.messenger.ui.linkText
import com.welrilio.messenger.updates.UpdateDownloader
import com.welrilio.messenger.updates.UpdateViewModel
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import com.welrilio.messenger.ui.BuiltInAvatars
import com.welrilio.stubserver.StubServer
import com.welrilio.stubvk.VkMusicStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.conscrypt.Conscrypt

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Started the way the launcher starts it; joins through the welcome with an invite that may invite others. */
    private fun join(then: (ActivityScenario<Activity>) -> Unit = {}) {
        launchApp().use {
            compose.onNodeWithText("Ну что, пошумим?").assertExists()
            compose.joinWith(server.createInvite(true))
            then(it)
        }
    }

    private fun waitFor(matcher: SemanticsMatcher, millis: Long = 20_000) =
        compose.waitUntil(millis) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun settings(tag: String) {
        compose.onNodeWithTag("open-settings").performClick()
        compose.onNodeWithTag(tag).performScrollTo().performClick()
    }

    /** A closed app's last sync passes end before the next test: see settleSyncs. */
    @After fun settle() = settleSyncs()

    @Test
    fun welcomeThenRedeemedInviteShowsChatList() = join()

    @Test
    fun createdInviteShowsCode() = join {
        settings("create-invite")
        waitFor(hasTestTag("create-invite-code"))
        compose.onNodeWithTag("create-invite-code").performClick()
        waitFor(hasTestTag("created-invite-code"))
    }

    @Test
    fun languageChangeReturnsToChatList() = join {
        settings("language-settings")
        compose.onNodeWithTag("language-en").performClick()
        assertEquals("en", AppLanguage.selected)
        waitFor(hasTestTag("social-chat-list"))
    }

    @Test
    fun logoutClearsAccountAndRestarts() = join { scenario ->
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        settings("logout")
        compose.onNodeWithTag("logout-code-saved").performClick()
        compose.onNodeWithTag("logout-confirm").performClick()
        compose.waitRunningMain(20_000) { activity.isFinishing }
        assertFalse(ActivationStore(context).isActivated)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun connectionRowOpensDiagnosticsReport() = join {
        settings("connection")
        val copy = hasText("Скопировать отчёт") and isEnabled()
        waitFor(copy)
        compose.onNode(copy).performClick()
        val copied = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(SyncDiagnostics.report(context).lines().first(), copied.lines().first())
    }

    @Test
    fun updatesRowShowsTheCheckedUpdateDialog() = join { scenario ->
        // The build's update host is a placeholder: the check goes to a local server that offers nothing.
        val updates = local.host().apply { start() }
        scenario.onActivity {
            UpdateViewModel::class.java.getDeclaredField("downloader").apply { isAccessible = true }.set((it as MainActivity).updateViewModel,
                UpdateDownloader(File(it.cacheDir, "updates"), "https://127.0.0.1:${updates.address.port}/updates"))
        }
        settings("updates")
        waitFor(hasText("У тебя последняя одобренная версия."))
        updates.stop(0)
    }

    @Test
    fun devicesRowShowsLinkedBrowsers() = join {
        settings("browser-devices")
        waitFor(hasText(linkText(R.string.link_empty)))
    }

    @Test
    fun chosenWallpaperIsKeptAfterRestart() {
        // As a new process would, the selection reads the stored choice again.
        val initialized = WallpaperSelection::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        try {
            join {
                settings("wallpaper-settings")
                compose.onNodeWithTag("wallpaper-space").performClick()
                waitFor(hasTestTag("wallpaper-settings") and hasText("Горы и космос"))
            }
            initialized.set(null, false)
            launchApp().use {
                compose.waitUntil(20_000) { compose.onAllNodesWithTag("social-chat-list").fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithTag("open-settings").performClick()
                compose.onNode(hasTestTag("wallpaper-settings") and hasText("Горы и космос")).performScrollTo()
            }
        } finally {
            initialized.set(null, false)
        }
    }

    /** A device of its own, joined with [code]; only its credential lives here. */
    private fun peer(code: String) = runBlocking { InviteClient(config, UUID.randomUUID().toString()).redeem(code, "Боря", "owl").credential }

    private val config get() = NetworkConfig.fromBuild()
    private val phone get() = DeviceIdentity(context).id
    private val createGroup = hasTestTag("create-group") and isEnabled()

    @Test
    fun acceptedContactAndCreatedGroupLeaveTheNextActionEnabled() = join {
        val boris = peer(server.createInvite(false))
        HttpMessageTransport(config) { boris.authorizationHeader }.request("POST", "/v2/social/operations", JSONObject()
            .put("operationId", UUID.randomUUID().toString())
            .put("command", JSONObject().put("kind", "contact").put("action", "request").put("peerDeviceId", phone)).toString())
        compose.onNodeWithTag("personal-contacts").performClick()
        waitFor(hasTestTag("accept-${boris.deviceId}"))
        compose.onNodeWithTag("accept-${boris.deviceId}").performClick()
        compose.onNodeWithTag("number-back").performClick()
        waitFor(createGroup, 10_000)
        compose.onNodeWithTag("create-group").performClick()
        compose.onNodeWithTag("group-name").performTextInput("Дача")
        compose.onNodeWithTag("group-create-list").performScrollToNode(hasTestTag("group-select-${boris.deviceId}"))
        compose.onNodeWithTag("group-select-${boris.deviceId}").performClick()
        compose.onNodeWithTag("confirm-create-group").performClick()
        waitFor(createGroup, 10_000)
        waitFor(hasText("Дача"), 5_000)
    }

    @Test
    fun rejoinAfterRevokeReachesTheChatList() {
        val owner = peer(server.bootstrapInvite)
        val invites = InviteClient(config, owner.deviceId) { owner.authorizationHeader }
        launchApp().use {
            compose.joinWith(runBlocking { invites.create(false).code })
            runBlocking { invites.revokeParticipant(phone) }
            waitFor(hasTestTag("rejoin-with-new-invite"))
            compose.onNodeWithTag("rejoin-with-new-invite").performClick()
            compose.joinWith(server.createInvite(false))
        }
    }

    companion object {
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}

/** Robolectric's network has no capabilities; the app syncs only over a network that offers the Internet. */
fun internetRoute() {
    val network = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
        .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
}

/** Robolectric keeps no boot count, which the nearby relay's clock reads: this host has booted once. */
fun bootCount() = Settings.Global.putInt(ApplicationProvider.getApplicationContext<Context>().contentResolver, Settings.Global.BOOT_COUNT, 1)

/**
 * Starts the app as the launcher does. androidx's view-model factory keeps the first Application it sees in a static,
 * while each Robolectric test has its own: it is cleared first.
 */
fun launchApp(intent: Intent? = null): ActivityScenario<Activity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    val context = ApplicationProvider.getApplicationContext<Context>()
    // So does WorkManager, whose syncs would then run for an earlier test's account: its work is dropped.
    WorkManager.getInstance(context).cancelAllWork()
    listOf("sDelegatedInstance", "sDefaultInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
    TestKeyStore.install()
    internetRoute()
    bootCount()
    return ActivityScenario.launch(intent ?: checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)))
}

/** Joins through the welcome with the invite [code] as Аня with the first built-in avatar; waits for the chat list. */
fun ComposeTestRule.joinWith(code: String) {
    onNodeWithTag("welcome-invitation").performClick()
    onNodeWithTag("invite-code").performTextInput(code)
    onNodeWithTag("invite-name").performTextInput("Аня")
    onNodeWithTag("avatar-option-${BuiltInAvatars.all.first().id}").performClick()
    onNodeWithTag("activate").performScrollTo().performClick()
    waitUntil(20_000) { onAllNodesWithTag("social-chat-list").fetchSemanticsNodes().isNotEmpty() }
}

/**
 * Each class that launches the app calls it after every test (@After): runs the main looper until the app's last sync
 * passes have ended. Robolectric empties that looper between tests, and a coroutine whose resumption is dropped there
 * keeps what it holds: a lock handed to it while it waited on the main looper (the sync lock, or a repository's load
 * lock that a queued pass of the closed app then waits for while it holds the sync lock) would stay held for every
 * later test in this JVM (no app syncs). So this waits for every pass queued so far (a fresh run comes after them) and
 * then until, for a while, no pass holds the sync lock and the main looper has nothing left to run. A class with a v2
 * rule passes it as [compose]: its compositions' coroutines (the chat list's sync loop, whose load holds the load lock)
 * resume on the rule's queued test dispatcher, which nothing else runs once the app is closed, so its clock runs too.
 */
fun settleSyncs(compose: ComposeTestRule? = null) {
    val main = shadowOf(Looper.getMainLooper())
    fun settled() = CoroutineScope(Dispatchers.IO).async { ProcessSyncCoordinator.runFresh { SyncRunResult() } }
    var passes = settled()
    var quiet = 0
    val until = System.currentTimeMillis() + 60_000
    while (quiet < 30 && System.currentTimeMillis() < until) {
        main.idle()
        compose?.mainClock?.advanceTimeByFrame()
        Thread.sleep(10)
        if (!passes.isCompleted) continue
        if (ProcessSyncCoordinator.changes.isLocked) { passes = settled(); quiet = 0 } else quiet = if (main.isIdle) quiet + 1 else 0
    }
    check(quiet >= 30) { "a sync pass of the closed app still holds the sync lock (queued passes ended: ${passes.isCompleted}, main looper idle: ${main.isIdle})" }
}

/** Waits for [done], running the main looper meanwhile: compose's waitUntil runs it only for a condition that reads a
 * node, and the app's main-thread resumes (a load holding its lock, a sync pass) would stay queued. */
fun ComposeTestRule.waitRunningMain(timeoutMillis: Long, done: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); done() }

/** The server stand-in for one test class (on [port], 0: any free one), trusted by this JVM, with the app pointed at it. */
class LocalServer(private val port: Int = 0) : ExternalResource() {
    lateinit var stub: StubServer

    override fun before() {
        stub = startStandIn(port)
        System.setProperty("messenger.serverUrl", stub.url)
    }

    /** Another https host on this machine (127.0.0.1, any free port) with the stand-in's certificate. */
    fun host(): HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(stub.tls) }

    override fun after() {
        System.clearProperty("messenger.serverUrl")
        stub.stop()
    }
}

/**
 * Starts the server stand-in on [port] (0: any free one) and makes this JVM's https connections trust its own
 * certificate, and no other: the host's part of its https. Robolectric puts Android's TLS provider (Conscrypt) first
 * for each test, beside which the JDK's own TLS can't start; so the stand-in and the app's connections both use it.
 */
fun startStandIn(port: Int = 0): StubServer {
    androidTls()
    val server = StubServer.start(port)
    val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("stub-server", server.certificate) }
    val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
    val tls = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
    SSLContext.setDefault(tls)
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    return server
}

/** Android's TLS provider first, as Robolectric puts it for each test; the stand-ins' https (one identity) is made with it. */
private fun androidTls() {
    if (Security.getProvider("Conscrypt") == null) Security.insertProviderAt(Conscrypt.newProvider(), 1)
}

/** The VK music stand-in for one test class (https, trusted with the server stand-in), with the app's VK addresses pointed at it. */
class LocalVkMusic : ExternalResource() {
    lateinit var stub: VkMusicStub

    override fun before() {
        androidTls()
        stub = VkMusicStub.start(0)
        System.setProperty("messenger.vkUrl", stub.url)
    }

    override fun after() {
        System.clearProperty("messenger.vkUrl")
        stub.stop()
    }
}

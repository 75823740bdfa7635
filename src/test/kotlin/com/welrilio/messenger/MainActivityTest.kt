package com.welrilio.messenger

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrilio.messenger.network.TestKeyStore
import com.welrilio.messenger.ui.BuiltInAvatars
import com.welrilio.stubserver.StubServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun welcomeThenRedeemedInviteShowsChatList() {
        TestKeyStore.install()
        internetRoute()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Started the way the launcher starts it: the MAIN/LAUNCHER intent of the manifest.
        val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        ActivityScenario.launch<Activity>(launch).use {
            compose.onNodeWithText("Ну что, пошумим?").assertExists()
            compose.onNodeWithTag("welcome-invitation").performClick()
            compose.onNodeWithTag("invite-code").performTextInput(server.createInvite(false))
            compose.onNodeWithTag("invite-name").performTextInput("Аня")
            compose.onNodeWithTag("avatar-option-${BuiltInAvatars.all.first().id}").performClick()
            compose.onNodeWithTag("activate").performScrollTo().performClick()
            compose.waitUntil(20_000) { compose.onAllNodesWithTag("social-chat-list").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    companion object {
        private lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubServer.start(0)
            System.setProperty("messenger.serverUrl", server.url)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            System.clearProperty("messenger.serverUrl")
            server.stop()
        }
    }
}

/** Robolectric's network has no capabilities; the app syncs only over a network that offers the Internet. */
fun internetRoute() {
    val network = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
        .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
}

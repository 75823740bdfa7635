package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.joinWith
import com.welrilio.messenger.launchApp
import com.welrilio.messenger.network.ChatDevice
import com.welrilio.messenger.network.InviteClient
import com.welrilio.messenger.network.NetworkConfig
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The composer's attach button opens the attachment menu, and its place entry opens the place draft. */
@RunWith(RobolectricTestRunner::class)
class AttachMenuTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun attachOpensTheMenuAndItsPlaceDraft() {
        ChatDevice.separateAccounts(context)
        val config = NetworkConfig.fromBuild()
        val code = runBlocking {
            val credential = InviteClient(config, UUID.randomUUID().toString()).redeem(server.bootstrapInvite, "Боря", BuiltInAvatars.all[1].id).credential
            InviteClient(config, credential.deviceId) { credential.authorizationHeader }.create(false).code
        }
        launchApp().use {
            compose.joinWith(code)
            val chat = hasText("Боря") and hasAnyAncestor(hasTestTag("social-chat-list"))
            waitFor(chat)
            compose.onAllNodes(chat).onFirst().performClick()
            waitFor(hasTestTag("attach-photo"))
            compose.onNodeWithTag("attach-photo").performClick()
            waitFor(hasTestTag("noise-hug"))
            compose.onNodeWithTag("noise-local_noise").performClick()
            waitFor(hasTestTag("place-text"))
        }
    }

    companion object {
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}

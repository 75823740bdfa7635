/*
 * Robolectric test of linking a browser from Settings → devices against the local server. The
 * robot camera can't decode images, so scan opens the camera screen, finds the single BarcodeView,
 * and passes a QR result straight to the decode callback that BarcodeView holds in a private
 * field. The test runs in a fixed order: it pairs a browser, sees it listed, sends one chat's
 * history, revokes the browser, and finally scans a code the server never opened. Each step waits
 * for the screen the previous step leaves behind.
 */
package com.welrilio.messenger.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.LocalServer
import com.welrilio.messenger.R
import com.welrilio.messenger.launchApp
import com.welrilio.messenger.network.ChatDevice
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.TestKeyStore
import java.util.UUID
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Linking a browser (the stand-in plays it) from Settings → devices, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class BrowserLinkTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls the merged tree for up to 20 seconds until something matches. It throws on timeout.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the devices row once the devices screen (a link closes it) is gone. */
    private fun devices() {
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("browser-devices-back")).fetchSemanticsNodes().isEmpty() }
        // The row may sit below the fold, so it is scrolled into view before the click.
        compose.onNodeWithTag("browser-devices").performScrollTo().performClick()
    }

    /**
     * Walks the view and all its descendants depth-first, parent before children. A view that is
     * not a ViewGroup yields only itself.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { group ->
        (0 until group.childCount).asSequence().flatMap { group.getChildAt(it).all() }
    } ?: emptySequence())

    /** Opens the camera with [button]; the robot camera can't read a QR, so [code] goes to the callback its decoder calls. */
    private fun ActivityScenario<Activity>.scan(button: String, code: String) {
        // The button must be enabled as well as shown, or the click could land while it still
        // ignores taps.
        waitFor(hasTestTag(button) and isEnabled())
        compose.onNodeWithTag(button).performClick()
        waitFor(hasTestTag("browser-camera"))
        onActivity { activity ->
            val camera = activity.window.decorView.all().filterIsInstance<BarcodeView>().single()
            // getDeclaredField looks only at fields declared in BarcodeView itself. The test fails
            // here if the field is missing, and the cast fails if it holds null.
            val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(camera) as BarcodeCallback
            // The result carries only the text and the QR format, with no raw bytes, result points
            // or source image.
            callback.barcodeResult(BarcodeResult(Result(code, null, null, BarcodeFormat.QR_CODE), null))
        }
    }

    @Test
    fun linkedBrowserIsListedTakesAChatsHistoryAndIsRevoked() {
        TestKeyStore.install()
        // Only the first and third parts of the pair are used: this phone's side and the chat
        // whose history is sent later.
        val (phone, _, chat) = ChatDevice.protectedPair(context, server.bootstrapInvite)
        // With the credential saved and the account marked activated, the test waits straight for
        // the chat list, with no join step.
        DeviceCredentialStore(context).save(phone.credential)
        ActivationStore(context).markActivated("Аня", "fox")
        // The camera permission is granted through the Robolectric shadow, so opening the camera
        // needs no prompt.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // The pairing code's last '.'-separated part is reused later to build a code the server
        // does not know.
        val pairing = server.openBrowserPairing("Ноутбук")
        launchApp().use {
            waitFor(hasTestTag("social-chat-list"))
            compose.onNodeWithTag("open-settings").performClick()
            devices()
            it.scan("browser-scan", pairing)
            // A completed link closes the devices screen, so it is opened again to see the new
            // entry.
            devices()
            waitFor(hasText("Ноутбук"))
            // The server supplies the code that the browser would show to ask for this chat's
            // history.
            it.scan("history-scan", server.askBrowserHistory(pairing, chat))
            waitFor(hasTestTag("history-send"))
            compose.onNodeWithTag("history-send").performClick()
            waitFor(hasTestTag("history-sent"))
            compose.onNodeWithText(linkText(R.string.link_done)).performClick()
            // The revoke button's tag ends with a per-device suffix, so it is matched by prefix.
            // onNode needs exactly one match, which holds while only one browser is linked.
            compose.onNode(SemanticsMatcher("revoke") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("browser-revoke-") == true })
                .performClick()
            compose.onNodeWithTag("browser-confirm-revoke").performClick()
            // After revoking, the list shows its empty text.
            waitFor(hasText(linkText(R.string.link_empty)))
            // A code of the right form that no browser opened on the server.
            it.scan("browser-scan", "https://web.messenger.example#${UUID.randomUUID()}.${pairing.substringAfterLast('.')}")
            waitFor(hasText(linkText(R.string.link_unavailable)))
        }
    }

    companion object {
        /**
         * One server, shared as a class rule, serves this test. stub is read from it on each
         * access to server.
         */
        @get:ClassRule @JvmStatic val local = LocalServer()
        private val server get() = local.stub
    }
}

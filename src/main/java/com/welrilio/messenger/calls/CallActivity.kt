/*
 * Every intent that reaches this activity, both at creation and later through onNewIntent, reopens
 * the call screen. An intent with the answer extra also records its call id in requestedAnswer,
 * which CallOverlay receives and clears through consumed. Accepting first asks for permissions and
 * passes the result the request reports to calls.accept. The activity finishes when the call state
 * becomes null, when the user returns to the chat, or when the overlay is minimized.
 */
package com.welrilio.messenger.calls

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Target of the call notifications (shumim-call://<id>/answer|open): shows the call over the lock
 * screen and answers it when the notification's answer action was used.
 */
class CallActivity : ComponentActivity() {
    /**
     * Compose state, so a new answer request recomposes the overlay; null means no request is
     * pending.
     */
    private val requestedAnswer = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val calls = AudioCalls.get(this)
        val permissions = CallPermissions(this)
        accept(intent)
        setContent {
            val call by calls.state.collectAsStateWithLifecycle()
            // Nothing to show once the call is gone.
            LaunchedEffect(call == null) { if (call == null) finish() }
            CallOverlay(
                calls,
                onAccept = { video -> permissions.request(video) { allowed -> calls.accept(allowed) } },
                requestedAnswer = requestedAnswer.value,
                consumed = { requestedAnswer.value = null },
                onReturnChat = { finish() },
                onMinimized = { finish() },
                showMini = false,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later reads of intent see the newest one.
        setIntent(intent)
        accept(intent)
    }

    private fun accept(intent: Intent) {
        AudioCalls.get(this).expand()
        // An intent without the answer extra leaves an earlier pending request in place.
        if (intent.getBooleanExtra("answer", false)) requestedAnswer.value = intent.getStringExtra("callId")
    }
}

/*
 * Runs one style rewrite request and publishes its result only while it is still wanted. The
 * generation counter works as a ticket: the caller passes in its value, and any later bump marks
 * this run stale so that its preview, error and busy updates are dropped. Besides the ticket, the
 * run also checks that the account, device owner and draft target still match before it shows the
 * rewritten text.
 */
package com.welrilio.messenger.ui

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.TextStyleDraft
import com.welrilio.messenger.data.TextStyleDraftTarget
import com.welrilio.messenger.i18n.AppLanguage
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.TextStyleCapability
import com.welrilio.messenger.network.TextStyleHttp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private suspend fun rewriteStyle(
    scope: CoroutineScope,
    http: TextStyleHttp,
    prepared: TextStyleDraft,
    styleId: String,
    ticket: Long,
    expected: TextStyleDraftTarget,
    customStyles: MutableState<List<CustomTextStyle>>,
    capability: MutableState<TextStyleCapability>,
    generation: MutableLongState,
    context: Context,
    identity: DeviceIdentity,
    viewModel: ChatViewModel,
    preview: MutableState<String>,
    applied: MutableState<Boolean>,
    dismiss: State<() -> Unit>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val style = customStyles.value.firstOrNull { it.id == styleId }
        // A saved custom style id is sent as the literal "custom" with its instruction, and any
        // other id is sent as given; the language tag goes out only when the server lists "custom"
        // among its styles.
        val rewritten = http.rewrite(
            text = prepared.requestText,
            style = if (style == null) styleId else "custom",
            language = AppLanguage.tag.takeIf {
                "custom" in capability.value.styles
            },
            customInstruction = style?.instruction
        )
        scope.ensureActive()
        if (ticket != generation.longValue ||
            !isCurrent(context, identity, viewModel, expected)
        ) {
            // A current ticket that fails only the account or draft check still closes the editor,
            // while a stale one leaves the newer request alone.
            if (ticket == generation.longValue) {
                dismiss.value()
            }
            return
        }
        // A reply longer than the advertised limit throws here and is shown through the error path
        // below.
        require(rewritten.length <= capability.value.maxOutputChars)
        preview.value = prepared.restore(rewritten)
        applied.value = false
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so that it never shows up as an error message.
        throw cancelled
    } catch (exception: Exception) {
        if (ticket == generation.longValue) {
            error.value = textStyleError(exception)
        }
    } finally {
        // Only the current run clears busy, so a stale run cannot hide the indicator of a newer
        // request.
        if (ticket == generation.longValue) busy.value = false
    }
}

// The request still belongs to this account and to the draft the editor was opened for.
private fun isCurrent(context: Context, identity: DeviceIdentity, viewModel: ChatViewModel, expected: TextStyleDraftTarget): Boolean =
    !AccountStorage.loggingOut(context) && identity.id == expected.owner && viewModel.isTextStyleDraftCurrent(expected)

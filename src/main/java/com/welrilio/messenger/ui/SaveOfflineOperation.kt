/*
 * Holds the click callback for saving an entry offline and the operation runner it shares with
 * RemoveOfflineOperation, which checks the owner and launches the action.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveOfflineOperation(
    private val library: Shumoteka,
    private val entry: ShumotekaEntry,
    private val scope: CoroutineScope,
    private val operationError: MutableState<String?>,
    private val context: Context,
    private val owner: String,
) : () -> Unit {
    override fun invoke() {
        operation(scope, operationError, context, owner, SaveOfflineAction(library, entry))
    }
}

/**
 * Runs one library change for owner only. The error is cleared first; a failure shows the change
 * message while the same account is still current.
 */
internal fun operation(
    scope: CoroutineScope,
    operationError: MutableState<String?>,
    context: Context,
    owner: String,
    action: suspend () -> Unit,
) {
    // Returning here leaves any earlier error in place when the owner is no longer current.
    if (!currentAccount(context, owner)) return
    operationError.value = null
    // Launch returns at once; the error appears later, after the action fails.
    scope.launch {
        try {
            action()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope is not shown as a failed
            // change.
            throw e
        } catch (_: Exception) {
            // Checked again because the account may change while the action is suspended.
            if (currentAccount(context, owner)) {
                operationError.value = uiText(R.string.shumoteka_change_failed, "Не удалось изменить Шумотеку. Попробуй ещё раз.")
            }
        }
    }
}

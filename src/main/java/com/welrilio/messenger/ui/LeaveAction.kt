/*
 * Implements leaving the recovery screen. LeaveAction only captures the screen's state holders and
 * hands them to leave(), so it can be passed wherever a plain () -> Unit callback is expected. In
 * the discard path, busyState is set before the coroutine starts and cleared only at the very end
 * of its finally block. The pending operation is always re-read afterwards, whether the discard
 * worked or failed, so the screen reflects what the controller now holds.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.network.RecoveryOperation
import com.welrilio.messenger.network.RecoveryPhase
import com.welrilio.messenger.network.ShumRecoveryController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Extends the function type so an instance can be used directly as an onClick-style lambda; each
 * call runs the full leave check again.
 */
internal class LeaveAction(
    private val setup: Boolean,
    private val onFinished: () -> Unit,
    private val onLeavePending: () -> Unit,
    private val busyState: MutableState<Boolean>,
    private val operationState: MutableState<RecoveryOperation?>,
    private val controller: ShumRecoveryController,
    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val completeState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        leave(
            setup,
            onFinished,
            onLeavePending,
            busyState,
            operationState,
            controller,
            scope,
            errorState,
            completeState,
        )
    }
}

// The screen's leave rules over its state holders: nothing while a request runs; in setup a
// pending operation is kept; SENT or ACKNOWLEDGED goes to onLeavePending; anything else is
// discarded before closing, then the pending operation is read again.
private fun leave(
    setup: Boolean,
    onFinished: () -> Unit,
    onLeavePending: () -> Unit,
    busyState: MutableState<Boolean>,
    operationState: MutableState<RecoveryOperation?>,
    controller: ShumRecoveryController,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    completeState: MutableState<Boolean>,
) {
    // A second tap while a discard is running is dropped instead of starting another coroutine.
    if (busyState.value) return
    val pending = operationState.value
    if (setup && pending != null) {
        onFinished()
        return
    }
    if (pending?.phase == RecoveryPhase.SENT || pending?.phase == RecoveryPhase.ACKNOWLEDGED) {
        onLeavePending()
        return
    }
    busyState.value = true
    // Clears any earlier message so a stale error is not shown during this new attempt.
    errorState.value = null
    scope.launch {
        try {
            // onFinished runs only after discard returns without throwing; the finally block below
            // still runs after it.
            controller.discard()
            onFinished()
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not reported to the user as an error.
            throw error
        } catch (error: Exception) {
            errorState.value = recoveryErrorText(error)
        } finally {
            try {
                operationState.value = controller.pending()
                // Outside setup, a restored controller wins over a failure: the completion flag is
                // set and an error written by the catch above is cleared again.
                if (!setup && controller.restored()) {
                    completeState.value = true
                    errorState.value = null
                }
            } catch (error: Exception) {
                errorState.value = recoveryErrorText(error)
            }
            busyState.value = false
        }
    }
}

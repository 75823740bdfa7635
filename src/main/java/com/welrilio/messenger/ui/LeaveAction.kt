package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.network.RecoveryOperation
import com.welrilio.messenger.network.ShumRecoveryController
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps leave as a function object so it can be passed wherever a () -> Unit callback is expected;
 * every call forwards the captured values unchanged.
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

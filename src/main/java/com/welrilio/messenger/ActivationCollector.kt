/*
 * Copies activation status, display name and avatar id into Compose state each time the collected
 * flow emits, and records whether a credential is stored for this device. When the device is
 * activated and has that credential, it refreshes push setup, retries the chat sync and asks for
 * an immediate sync.
 */
package com.welrilio.messenger

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.network.SyncScheduler
import com.welrilio.messenger.notifications.PushBootstrap

import kotlinx.coroutines.flow.FlowCollector

internal class ActivationCollector(
    private val activity: MainActivity,
    private val activated: MutableState<Boolean>,
    private val displayName: MutableState<String>,
    private val avatarId: MutableState<String?>,
    private val hasIndividualCredential: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        activated.value = activity.activationStore.isActivated
        displayName.value = activity.activationStore.displayName
        avatarId.value = activity.activationStore.avatarId
        // True only when the credential store returns a non-null value under this device's
        // identity; the value itself is not kept.
        hasIndividualCredential.value =
            activity.credentialStore.load(activity.deviceIdentity.id) != null
        // Reads the states just written, so the follow-up steps see the fresh values.
        if (activated.value && hasIndividualCredential.value) {
            PushBootstrap.synchronize(activity.applicationContext)
            activity.chatViewModel.retrySync()
            SyncScheduler.requestImmediate(activity.applicationContext)
        }
    }
}

/*
 * Suspends while collecting the activation and credential store changes together. combine emits
 * only once both flows have emitted, then again on each change of either, and passes each merged
 * value to an ActivationCollector that writes the given states.
 */
package com.welrilio.messenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.combine

internal suspend fun collectActivationState(
    activity: MainActivity,
    activated: MutableState<Boolean>,
    displayName: MutableState<String>,
    avatarId: MutableState<String?>,
    hasIndividualCredential: MutableState<Boolean>
) = combine(
    activity.activationStore.changes(),
    activity.credentialStore.changes(),
    ::placeholderStep
).collect(ActivationCollector(activity, activated, displayName, avatarId, hasIndividualCredential))

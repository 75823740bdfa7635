package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.OwnShumNumber
import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.data.ShumNumberBlock
import com.welrilio.messenger.data.ShumNumberProfile
import com.welrilio.messenger.data.SocialOperation
import com.welrilio.messenger.data.SocialSnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

// Small state accessors and actions used by the ShumNumber search and profile dialogs.
private fun searchQuery(state: State<String>) = state.value
private fun searchOperations(state: State<List<SocialOperation>>) = state.value
private fun isSearching(state: State<Boolean>) = state.value
private fun setSearchJob(state: MutableState<Job?>, value: Job?) { state.value = value }
private fun setSelectedProfile(state: MutableState<ShumNumberProfile?>, value: ShumNumberProfile?) { state.value = value }
private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }

private fun dismissOperationAction(
    model: ChatViewModel,
    operation: SocialOperation,
    searchOpen: MutableState<Boolean>,
    selectedProfile: MutableState<ShumNumberProfile?>,
) { model.dismissOperation(operation.id); setSearchOpen(searchOpen, false); setSelectedProfile(selectedProfile, null) }

private fun currentSnapshot(state: State<SocialSnapshot?>) = state.value
private fun setOwnNumber(state: MutableState<OwnShumNumber?>, value: OwnShumNumber?) { state.value = value }
private fun setBlocks(state: MutableState<List<ShumNumberBlock>>, value: List<ShumNumberBlock>) { state.value = value }
private fun isProfileLoading(state: State<Boolean>) = state.value
private fun profileOperations(state: State<List<SocialOperation>>) = state.value
private fun setProfileTab(state: MutableIntState, value: Int) { state.intValue = value }
private fun setProfileQuery(state: MutableState<String>, value: String) { state.value = value }

// Starts a search probe for the peer once; the busy flag blocks repeated starts until the probe finishes.
private fun startSearchAction(
    scope: CoroutineScope, operationType: MutableState<Boolean>, model: ChatViewModel, peerId: String,
    profile: ShumNumberProfile?, existingContact: PersonalContact?, searchJob: MutableState<Job?>, searchError: MutableState<String?>,
) {
    if (isBusy(operationType)) return
    setBusy(operationType, true)
    scope.launch {
        try {
            // A failure to load the own reference within 10 s shows the error, frees the busy flag
            // so a retry is possible, and ends without sending a probe.
            val own = runCatching { model.loadPrivateReference("own_shumnumber", timeoutMs = 10_000).getString("reference") }.getOrElse {
                setSearchError(searchError, shumSafeError(it)); setBusy(operationType, false); return@launch
            }
            // Revisions fall back to 0 when there is no existing contact or no profile.
            val probe = JSONObject().put("kind", "shumnumber").put("action", "search").put("peerDeviceId", peerId).put("searchReference", own).put("baseRevision", existingContact?.baseRevision ?: 0).put("revision", profile?.revision ?: 0)
            // If the probe cannot be started, busy is released here because no waiting job will
            // exist to release it.
            runCatching { model.socialCommandAwait(probe, 18_000, actionType = "probe.start") }.onFailure { setSearchError(searchError, shumSafeError(it)); setBusy(operationType, false); return@launch }
            // The wait runs as a child job that owns the busy flag from here on; its finally
            // always clears busy and the stored job, whether the outcome arrives, fails or is
            // cancelled.
            val job = launch {
                try {
                    val outcome = model.awaitShumProbeOutcomeForUi(peerId, 80_000)
                    setSearchError(searchError, null)
                    // Auto-accept only when the peer reports available and a contact already
                    // exists; otherwise the outcome only clears the error.
                    if (outcome.state == "available" && existingContact != null) {
                        // The accept uses device IDs and revisions from the probe outcome, not the
                        // values passed in.
                        val accept = JSONObject().put("kind", "contact").put("action", "accept").put("peerDeviceId", outcome.peerDeviceId).put("localDeviceId", outcome.localDeviceId).put("baseRevision", outcome.baseRevision).put("revision", outcome.revision)
                        runCatching { model.socialCommandAwait(accept, 18_000, actionType = "contact.accept_response") }
                    }
                } catch (e: Exception) { setSearchError(searchError, shumSafeError(e)) } finally { setBusy(operationType, false); setSearchJob(searchJob, null) }
            }
            setSearchJob(searchJob, job)
        } catch (e: CancellationException) { throw e } catch (e: Exception) { setSearchError(searchError, shumSafeError(e)); setBusy(operationType, false) }
    }
}
private fun setSearchError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setSearchCounter(state: MutableIntState, value: Int) { state.intValue = value }

private fun acceptContactAction(model: ChatViewModel, profile: ShumNumberProfile, existingContact: PersonalContact?, accepting: MutableState<Boolean>) {
    // The accepting flag is not cleared here.
    setAccepting(accepting, true)
    // An existing contact's revision takes precedence over the profile's.
    val revision = if (existingContact != null) existingContact.revision else profile.revision
    val command = JSONObject().put("kind", "contact").put("action", "accept").put("peerDeviceId", profile.deviceId).put("revision", revision)
    model.socialCommand(command)
}

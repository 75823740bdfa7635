/*
 * Renders the contact at index as a card, binding each callback to that contact.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.network.Participant

@Composable
internal fun PersonalContactItem(
    scope: LazyItemScope,
    index: Int,
    items: List<PersonalContact>,
    own: String,
    busy: Boolean,
    onAccept: (PersonalContact) -> Unit,
    onOpen: (PersonalContact) -> Unit,
    onProfile: (Participant) -> Unit
) {
    val value = items[index]
    // Each lambda is remembered with its callback and the contact as keys, so it is rebuilt only
    // when one of them changes; onProfile receives just the contact's participant.
    PersonalContactCard(value, own, busy, remember(onAccept, value) { { onAccept(value) } }, remember(onOpen, value) { { onOpen(value) } }, remember(onProfile, value) { { onProfile(value.participant) } })
}

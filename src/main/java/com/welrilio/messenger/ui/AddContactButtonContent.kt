package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width

import com.welrilio.messenger.data.PersonalContact

/**
 * Content of one button in the contact list: avatar, name and an add icon.
 */
internal class AddContactButtonContent(private val contact: PersonalContact) : Function3<RowScope, Composer, Int, Unit> {
override fun invoke(scope: RowScope, composer: Composer, changedFlags: Int) {
var dirty = changedFlags
// If the caller has not said whether scope changed, compare it here: 4 marks it changed and 2
// unchanged.
if (dirty and 6 == 0) {
   dirty = dirty or (if (composer.changed(scope)) 4 else 2)
}
// Skips the row when neither scope nor other inputs changed.
if (composer.shouldExecute(dirty and 19 != 18, dirty and 1)) {
if (isTraceInProgress()) {
   traceEventStart(1149766947, dirty, -1, "com.welrilio.messenger.ui.GroupDetails.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GroupScreens.kt:196)")
}
PersonAvatar(contact.participant, Modifier.size(40.dp), composer, 48, 0)
Spacer(Modifier.width(12.dp), composer, 6)
// weight(1f) gives the name all leftover width, so the icon stays at the row's end.
Text(contact.participant.displayName, with(scope) { Modifier.weight(1.0f) }, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262140)
Icon(ShumIcons.Add, null, null, 0L, composer, 54, 12)
if (isTraceInProgress()) {
   traceEventEnd()
}
} else {
composer.skipToGroupEnd()
}
}
}

/*
 * Composable icon content that shows whether the track's key is in the saved set, with a label to
 * match.
 */
package com.welrilio.messenger.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.MusicSelection

import java.util.HashSet

private class SavedIcon(
    private val saved: HashSet<String>,
    private val track: MusicSelection,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // One membership test decides both the image and the label: a check with the remove label
        // when saved, otherwise a plus with the add label.
        Icon(
            imageVector = if (track.key in saved) ShumotekaIcons.check else ShumotekaIcons.plus,
            contentDescription = if (track.key in saved) {
                uiText(R.string.shumoteka_remove, "Убрать из Шумотеки")
            } else {
                uiText(R.string.shumoteka_add, "В Шумотеку")
            },
        )
    }
}

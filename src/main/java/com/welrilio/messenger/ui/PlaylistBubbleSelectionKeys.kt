/*
 * Collects the keys of playlist tracks that can be selected. A track qualifies when it has no
 * music, or its music exists in the owner's PhotoFiles or in ShumotekaOffline.
 */
package com.welrilio.messenger.ui

import android.content.Context
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.PlaylistManifest
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaOffline

internal fun playlistSelectionKeys(
    library: Shumoteka,
    context: Context,
    owner: String,
    list: PlaylistManifest
): Set<String> {
    val files = PhotoFiles(context, owner)
    return list.tracks
        .filter { selection ->
            val music = selection.music
            music == null || files.exists(music) || ShumotekaOffline.hasMusic(context, owner, music)
        }
        .map { it.key }
        .toHashSet()
        .takeIf { library.current() }
        ?: emptySet()
}

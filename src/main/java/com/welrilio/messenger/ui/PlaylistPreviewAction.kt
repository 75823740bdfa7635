/*
 * Binds one track into a no-argument callback that previews it.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.MusicSelection

private fun playlistPreviewAction(
    onPreview: (MusicSelection) -> Unit,
    track: MusicSelection
): () -> Unit = { onPreview(track) }

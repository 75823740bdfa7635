package com.welrilio.messenger.media

import android.content.Context
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.NetworkConfig
import kotlin.jvm.internal.Ref

private suspend fun prepare(streams: List<Pair<VideoRendition,ByteArray>>, chat: String, owner: String, source: VideoImport.Metadata, app: Context, prepared: Ref.ObjectRef<VideoClip?>): VideoClip {
    VideoImport.reserve(app, owner)
    val payload = streams.sumOf { it.second.size.toLong() }
    // The 24 extra bytes count toward the cap along with every stream's size.
    if (payload + 24L > 20_971_536L) throw VideoImportException(uiText(R.string.media_feedback_7c8e394b0b49, "Видео не поместилось. Выбери более короткий фрагмент"))
    val (clip, data) = VideoClip.encrypt(NetworkConfig.fromBuild().encryptionServerId, chat, owner, streams, source.duration)
    // Round-trip check: a clip whose decryption fails validation is never saved.
    val plain = clip.decrypt(NetworkConfig.fromBuild().encryptionServerId, data)
    try {
        clip.validatePlain(plain)
    } finally {
        plain.fill(0)
    }
    VideoImport.reserve(app, owner)
    PhotoFiles(app, owner).save(clip, data)
    // Set only after saving, so cleanup never removes an unsaved clip.
    prepared.element = clip
    return clip
}

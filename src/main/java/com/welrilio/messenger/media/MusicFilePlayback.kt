/*
 * Plays one encrypted music attachment from memory. toggle reads the ciphertext on the IO
 * dispatcher, from the offline store or else from photo files, decrypts it, and gives the bytes to
 * an ExoPlayer through a byte-array data source. Each load takes a ticket from generation, and
 * listeners, the loading coroutine and the completion callback act only while their ticket still
 * matches, so stop() cuts them all off by incrementing it. Player events and a 100 ms ticker copy
 * progress into the Compose state, while the shared active reference keeps one instance playing at
 * a time.
 */
package com.welrilio.messenger.media

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MusicFilePlayback(context: Context, private val scope: CoroutineScope) : AutoCloseable {
    private val app = context.applicationContext
    /**
     * Captured once at construction; current() compares the live device id against it, so playback
     * is refused after the identity changes.
     */
    private val owner = DeviceIdentity(app).id
    private var closed = false
    var state by mutableStateOf(VoicePlaybackState()); private set
    var onCompleted: (() -> Unit)? = null

    companion object {
        private var active: MusicFilePlayback? = null
        fun stopActive() { active?.stop() }
    }
    /**
     * False after close(), when the device id no longer equals owner, or while the account is
     * logging out; entry points and the ticker check it.
     */
    private fun current() = !closed && DeviceIdentity(app).id == owner && !AccountStorage.loggingOut(app)

    private var player: ExoPlayer? = null
    private var plain: ByteArray? = null
    private var ticker: Job? = null
    private var preparing: Job? = null
    private var generation = 0
    /**
     * Holds the play or pause intent while decryption runs and is applied as playWhenReady after
     * prepare, so a pause during loading sticks.
     */
    private var wantsPlayback = false
    /**
     * A seek fraction kept while the player is not ready yet, applied on the first STATE_READY.
     */
    private var pendingSeek: Float? = null

    fun toggle(music: Music, soundBusy: Boolean, startPositionMs: Int = 0) {
        if (!current()) return
        // Tapping the same track while it plays, loads or buffers acts as pause.
        if (state.voice == music && (state.playing || state.loading || state.buffering)) {
            pause(); return
        }
        // Nothing starts while another sound is busy or an audio call is live.
        if (soundBusy || (AudioCalls.get(app).state.value)?.live == true) return
        VoicePlayback.stopActive()
        VkMusicPlayback.stopActive()
        active?.takeIf { it !== this }?.stop()
        active = this
        // The same track with a player already built just resumes, rewinding to 0 first if it had
        // ended.
        if (state.voice == music) {
            player?.let {
                wantsPlayback = true
                if (it.playbackState == Player.STATE_ENDED) it.seekTo(0)
                it.play()
                return
            }
        }
        // stop() clears active, so it is set again right after.
        stop()
        active = this
        val ticket = ++generation
        wantsPlayback = true
        state = VoicePlaybackState(
            music, loading = true, position = startPositionMs.coerceIn(0, music.durationMs),
            durationMs = music.durationMs,
        )
        preparing = scope.launch {
            var decrypted: ByteArray? = null
            try {
                withContext(Dispatchers.IO) {
                    val server = NetworkConfig.fromBuild().encryptionServerId
                    // The offline copy is preferred; otherwise the bytes come from photo files,
                    // which needs music to be a ProtectedAttachment.
                    val encrypted = ShumotekaOffline.musicBytes(app, owner, music)
                        ?: PhotoFiles(app, owner).bytes(music as ProtectedAttachment)
                    decrypted = music.decrypt(server, encrypted)
                }
                ensureActive()
                // A stop or newer load during decryption makes this throw, and the catch below
                // reports an error only if the ticket is still current.
                check(current() && generation == ticket)
                val sensitive = requireNotNull(decrypted)
                val engine = ExoPlayer.Builder(app, MusicRenderers(app))
                    .setMediaSourceFactory(DefaultMediaSourceFactory(DataSource.Factory { ByteArrayDataSource(sensitive) }))
                    .build()
                player = engine
                plain = sensitive
                // The player owns the decrypted bytes from here on; stop() wipes them.
                decrypted = null
                engine.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
                engine.setWakeMode(C.WAKE_MODE_LOCAL)
                engine.setHandleAudioBecomingNoisy(true)
                engine.addListener(object : Player.Listener {
                    override fun onEvents(player: Player, events: Player.Events) {
                        if (generation == ticket) update(engine)
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // A decoded track longer than its limit plus 1.5 s is rejected, e.g. a
                        // 300000 ms limit fails above 301500 ms.
                        if (generation == ticket && playbackState == Player.STATE_READY && engine.duration > music.durationLimitMs.toLong() + 1_500L) {
                            fail(music); return
                        }
                        if (generation == ticket && playbackState == Player.STATE_READY) pendingSeek?.let { fraction ->
                            pendingSeek = null
                            // With a pending 0.5 and a 200000 ms duration this seeks to 100000 ms;
                            // the stated duration is used if the player reports none.
                            val duration = engine.duration.takeIf { it > 0 } ?: music.durationMs.toLong()
                            engine.seekTo((duration * fraction).toLong())
                        }
                        if (generation == ticket && playbackState == Player.STATE_ENDED) {
                            update(engine)
                            // The callback runs in a fresh coroutine and checks the ticket again,
                            // so a stop in between suppresses it.
                            scope.launch {
                                if (generation == ticket) onCompleted?.invoke()
                            }
                        }
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        if (generation == ticket) fail(music)
                    }
                })
                engine.setMediaItem(
                    MediaItem.fromUri("memory:///shumim-music"),
                    startPositionMs.coerceIn(0, music.durationMs).toLong(),
                )
                engine.prepare()
                engine.playWhenReady = wantsPlayback
                ticker = scope.launch {
                    // The loop ends once the player is released or replaced.
                    while (isActive && player === engine) {
                        if (!current() || ((AudioCalls.get(app)).state.value?.live == true)) {
                            stop(); break
                        }
                        update(engine)
                        delay(100)
                    }
                }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so a stopped load is not shown as an error.
                throw failure
            } catch (error: Exception) {
                if (generation == ticket) fail(music)
            } finally {
                // decrypted is nulled after the handoff, so this wipes bytes only when loading
                // failed before the player took them.
                decrypted?.fill(0)
            }
        }
    }

    // Mirrors the player's progress, duration and buffering flags into the UI state.
    private fun update(ready: ExoPlayer) {
        val rawDuration = ready.duration
        // Falls back to the track's stated duration while the player has none, and caps longer
        // values at Int.MAX_VALUE.
        val duration = if (rawDuration <= 0 || rawDuration == C.TIME_UNSET) state.durationMs
            else rawDuration.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val milliseconds = ready.currentPosition.coerceIn(0, duration.toLong()).toInt()
        state = state.copy(
            playing = ready.isPlaying,
            loading = ready.playWhenReady && ready.playbackState == Player.STATE_BUFFERING && ready.currentPosition == 0L,
            position = milliseconds, durationMs = duration,
            buffering = ready.playWhenReady && ready.playbackState == Player.STATE_BUFFERING,
        )
    }

    fun pause() {
        wantsPlayback = false
        player?.pause()
        state = state.copy(playing = false, loading = false, buffering = false)
    }

    fun seek(music: Music, fraction: Float) {
        if (!current()) return
        if (!fraction.isFinite()) return
        // Seeking another track starts it paused; if that start was refused, the track still
        // differs and the call returns.
        if (state.voice != music) { toggle(music, false); pause() }
        if (state.voice != music) return
        val ratio = fraction.coerceIn(0f, 1f)
        val engine = player
        if (engine != null && engine.playbackState in setOf(Player.STATE_READY, Player.STATE_ENDED) && state.durationMs > 0) {
            pendingSeek = null
            // An ended track is paused first, so the seek moves the position without playing on.
            if (engine.playbackState == Player.STATE_ENDED) pause()
            engine.seekTo((state.durationMs * ratio).toLong())
        } else {
            pendingSeek = ratio
        }
    }

    private fun fail(music: Music) {
        stop()
        // stop() resets the state, which is then replaced by an error state that keeps the track.
        state = VoicePlaybackState(music, error = uiText(R.string.copy_9976321e72c9, "Не получилось открыть запись"))
    }

    fun stop() {
        // Bumping generation first makes callbacks from the released player ignore themselves.
        generation++
        wantsPlayback = false
        pendingSeek = null
        preparing?.cancel()
        preparing = null
        ticker?.cancel()
        ticker = null
        player?.release()
        player = null
        // The plaintext is zeroed after the player that read it is released.
        plain?.fill(0)
        plain = null
        state = VoicePlaybackState()
        if (active === this) active = null
    }

    override fun close() {
        stop()
        // Set after stop(), so current() rejects every later call.
        closed = true
    }
}

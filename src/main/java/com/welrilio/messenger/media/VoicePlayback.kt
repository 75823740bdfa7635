/*
 * Plays one decrypted audio item at a time through a MediaPlayer and publishes its progress as
 * Compose state. toggle and seek choose the item through select, which stops any other active
 * playback, and prepare then decrypts and prepares off the main thread before handing the player
 * and plaintext to the instance. start takes audio focus and launches a ticker that polls the
 * position every 100 ms, while pause, stop and fail give focus back. A generation counter, bumped
 * by every prepare and stop, lets late coroutines and MediaPlayer callbacks see that their session
 * was superseded and do nothing.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Plays protected audio; decrypted bytes are kept in memory only and wiped on stop.
class VoicePlayback(context: Context, private val scope: CoroutineScope, private val backgroundMusic: Boolean = false) : AutoCloseable {
    /**
     * The application context is kept so that a long-lived instance does not hold on to an
     * Activity passed in by the caller.
     */
    private val context = context.applicationContext
    /**
     * The id is captured once here, and prepare compares a fresh id against it both before and
     * after decryption.
     */
    private val owner = DeviceIdentity(context).id
    private val files = PhotoFiles(context, owner)
    private val audio = context.getSystemService(AudioManager::class.java)!!
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
        .build()
    // Background music holds focus permanently, everything else transiently.
    private val focus = AudioFocusRequest.Builder(
        if (backgroundMusic) AudioManager.AUDIOFOCUS_GAIN else AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
    )
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener({ change ->
            // Pause on any focus loss.
            if (change < 0) pause()
        }, Handler(Looper.getMainLooper()))
        .build()

    /**
     * Every change replaces the whole value, either through copy or with a new VoicePlaybackState,
     * so readers always see one consistent snapshot.
     */
    var state by mutableStateOf(VoicePlaybackState())
        private set

    private var player: MediaPlayer? = null
    /**
     * These are the decrypted bytes behind the current player; stop zeroes them before dropping
     * the reference.
     */
    private var plain: ByteArray? = null
    private var preparing: Job? = null
    private var ticker: Job? = null
    /**
     * Each prepare captures its own value of this counter. For example, prepare sets it to 1 and a
     * stop bumps it to 2, so the finished coroutine sees 2 != 1 and discards its player.
     */
    private var generation = 0
    private var closed = false
    private var playWhenReady = false
    private var pendingSeek: Float? = null
    /**
     * This flag stays true from seekTo until the seek completes, so the ticker does not overwrite
     * the target with a stale currentPosition.
     */
    private var seeking = false

    // Invoked when playback reaches the end.
    var onCompleted: (() -> Unit)? = null

    /**
     * The state is reset only when the item changes, so toggling the same item keeps its player
     * and its position.
     */
    private fun select(voice: PlayableAudio) {
        // Only one playback may be active at a time.
        VkMusicPlayback.stopActive()
        MusicFilePlayback.stopActive()
        active?.takeIf { it != this }?.stop()
        if (state.voice != voice) {
            stop()
            state = VoicePlaybackState(voice = voice)
        }
        active = this
    }

    /**
     * When a prepare is already running, setting playWhenReady is enough, because the prepare
     * starts playback once it finishes. With soundBusy, select has already stopped any other
     * playback before the error is shown.
     */
    fun toggle(voice: PlayableAudio, soundBusy: Boolean) {
        if (closed) return
        if (state.voice == voice && state.playing) {
            pause()
            return
        }
        select(voice)
        if (soundBusy) {
            state = state.copy(error = uiText(R.string.copy_669a32bb5fb3, "Звук сейчас занят"))
            return
        }
        playWhenReady = true
        player?.let { start(); return }
        if (preparing?.isActive == true) return
        prepare(voice)
    }

    private fun prepare(voice: PlayableAudio) {
        // A new generation is taken before launching, so any earlier prepare still running becomes
        // stale.
        val current = ++generation
        state = state.copy(loading = true, error = null)
        preparing = scope.launch {
            var prepared: MediaPlayer? = null
            var bytes: ByteArray? = null
            try {
                withContext(Dispatchers.IO) {
                    if (DeviceIdentity(context).id != owner) error("Check failed.")
                    val encryptionServer = NetworkConfig.fromBuild().encryptionServerId
                    val musicKey = (voice as? Music)
                        ?.let { ShumotekaOffline.musicBytes(context, owner, it) }
                    // For Music the second argument comes from musicBytes when that is non-null.
                    // Otherwise the item is cast to ProtectedAttachment, and a failed cast lands
                    // in the generic catch as an open error.
                    bytes = voice.decrypt(encryptionServer, musicKey ?: files.bytes(voice as ProtectedAttachment))
                    val lease = MediaPlayer()
                    // The player is recorded at once so that the finally block releases it if any
                    // later step throws.
                    prepared = lease
                    lease.setAudioAttributes(attributes)
                    if (backgroundMusic) lease.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
                    lease.setDataSource(VoiceDataSource(requireNotNull(bytes)))
                    lease.prepare()
                    lease
                }
                // A stale or closed run returns here with prepared and bytes still set, so the
                // finally block releases the player and wipes the bytes.
                if (closed || generation != current) return@launch
                if (DeviceIdentity(context).id != owner) return@launch
                val lease = requireNotNull(prepared)
                val duration = lease.duration
                // For example, a limit of 60000 accepts durations up to 61500 ms. Throwing here
                // reports the open error.
                if (duration <= 0 || duration > voice.durationLimitMs + 1_500) throw IllegalArgumentException("Failed requirement.")
                player = lease
                plain = bytes
                // Clearing the locals hands ownership to the instance, so the finally block no
                // longer releases or wipes them.
                prepared = null
                bytes = null
                state = state.copy(loading = false, durationMs = duration)
                lease.setOnCompletionListener {
                    if (generation != current) return@setOnCompletionListener
                    ticker?.cancel()
                    playWhenReady = false
                    seeking = false
                    // The position is pinned to the duration, so the next start sees position >=
                    // durationMs and rewinds to 0.
                    state = state.copy(playing = false, position = duration)
                    audio.abandonAudioFocusRequest(focus)
                    onCompleted?.invoke()
                }
                lease.setOnSeekCompleteListener {
                    if (generation != current) return@setOnSeekCompleteListener
                    seeking = false
                    state = state.copy(position = lease.currentPosition.coerceIn(0, duration))
                }
                lease.setOnInfoListener { _, what, _ ->
                    if (generation == current) when (what) {
                        MediaPlayer.MEDIA_INFO_BUFFERING_START -> state = state.copy(buffering = true)
                        MediaPlayer.MEDIA_INFO_BUFFERING_END -> state = state.copy(buffering = false)
                    }
                    false
                }
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener.
                lease.setOnErrorListener { _, _, _ ->
                    if (generation == current) {
                        fail(uiText(R.string.copy_cb50b168da92, "Не получилось воспроизвести запись"))
                    }
                    true
                }
                // A seek requested while loading is applied before playback starts.
                pendingSeek?.let(::seekPrepared)
                pendingSeek = null
                if (playWhenReady) start()
            } catch (e: CancellationException) {
                // Cancellation from stop is rethrown rather than being reported as an open error.
                throw e
            } catch (_: Exception) {
                if (generation == current) fail(uiText(R.string.copy_9976321e72c9, "Не получилось открыть запись"))
            } finally {
                prepared?.release()
                bytes?.fill(0)
                // Only the current run clears the loading state, so a superseded run cannot
                // clobber a newer prepare.
                if (generation == current) {
                    preparing = null
                    state = state.copy(loading = false)
                }
            }
        }
    }

    private fun start() {
        val lease = player ?: return
        val call = AudioCalls.get(context).state.value?.takeIf { it.live }
        // Do not play over a live call or without audio focus.
        if (call != null || audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            playWhenReady = false
            state = state.copy(error = uiText(R.string.copy_669a32bb5fb3, "Звук сейчас занят"))
            return
        }
        try {
            // Playback restarts from the beginning when the previous run ended at the duration.
            if (state.position >= state.durationMs) seekPrepared(0f)
            lease.start()
            state = state.copy(playing = true, loading = false, error = null)
            ticker?.cancel()
            ticker = scope.launch {
                while (isActive && state.playing) {
                    // If currentPosition throws, the last known position is kept, and the result
                    // is clamped to 0..durationMs.
                    if (!seeking) state = state.copy(position = runCatching { lease.currentPosition }.getOrDefault(state.position).coerceIn(0, state.durationMs))
                    delay(100)
                }
            }
        } catch (_: Exception) {
            fail(uiText(R.string.copy_cb50b168da92, "Не получилось воспроизвести запись"))
        }
    }

    fun pause() {
        if (closed) return
        // Pausing while loading cancels the prepare entirely, so it cannot start playback later.
        if (state.loading) return stop()
        playWhenReady = false
        runCatching { player?.pause() }
        ticker?.cancel()
        state = state.copy(playing = false)
        audio.abandonAudioFocusRequest(focus)
    }

    fun seek(voice: PlayableAudio, fraction: Float) {
        // A null result from fraction makes the seek a no-op.
        val value = VoiceEnvelope.fraction(fraction) ?: return
        if (closed) return
        select(voice)
        player?.let { seekPrepared(value); return }
        pendingSeek = value
        // Seeking an unprepared item prepares it without autoplay. If a prepare is already
        // running, its playWhenReady is left unchanged.
        if (preparing?.isActive != true) {
            playWhenReady = false
            prepare(voice)
        }
    }

    private fun seekPrepared(fraction: Float) {
        val lease = player ?: return
        val duration = state.durationMs.takeIf { it > 0 } ?: return
        // For example, a duration of 90000 ms with a fraction of 0.25 gives a target of 22500 ms.
        val target = (duration * fraction).toInt().coerceIn(0, duration)
        try {
            seeking = true
            lease.seekTo(target.toLong(), MediaPlayer.SEEK_CLOSEST)
            // The position is set right away, and the seek-complete listener later replaces it
            // with the player's actual position.
            state = state.copy(position = target)
        } catch (_: Exception) {
            fail(uiText(R.string.copy_cb50b168da92, "Не получилось воспроизвести запись"))
        }
    }

    private fun fail(message: String) {
        val keep = state.voice
        stop()
        // The item is kept so the error can be shown against it, even though stop cleared
        // everything else.
        state = VoicePlaybackState(voice = keep, error = message)
    }

    fun stop() {
        // The generation is bumped first so that any pending callbacks and the prepare coroutine
        // treat their session as superseded.
        generation++
        playWhenReady = false
        pendingSeek = null
        seeking = false
        preparing?.cancel()
        preparing = null
        ticker?.cancel()
        ticker = null
        player?.release()
        player = null
        plain?.fill(0)
        plain = null
        state = VoicePlaybackState()
        audio.abandonAudioFocusRequest(focus)
        // The shared slot is cleared only if this instance holds it.
        if (active == this) active = null
    }

    override fun close() {
        stop()
        // closed makes toggle, pause and seek no-ops and causes an in-flight prepare result to be
        // discarded.
        closed = true
    }

    companion object {
        // The instance currently holding playback.
        private var active: VoicePlayback? = null

        internal fun stopActive() {
            active?.stop()
        }
    }
}

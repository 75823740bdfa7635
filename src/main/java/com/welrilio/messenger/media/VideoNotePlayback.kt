/*
 * Plays one video attachment through a MediaPlayer drawn on a Surface, and exposes Compose state
 * (playing, loading, position, error, ratio, quality) for the UI. toggle loads the attachment's
 * playback bytes on the IO dispatcher, reads the display ratio, prepares a player, and start then
 * polls the position. A generation counter, bumped by stop, makes a load that finishes late drop
 * its result. playOnSurface holds a start request until surface delivers a Surface. Companion
 * state allows one thumbnail decode at a time and lets only one instance play, pausing the
 * previous one; close releases the player, zeroes held bytes and frees the render surface.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Build
import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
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
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class VideoNotePlayback(
    context: Context,
    private val scope: CoroutineScope,
    private val video: PlayableVideo
) : AutoCloseable {
    private val app = context.applicationContext
    private val owner = DeviceIdentity(app).id
    private val files = PhotoFiles(app, owner)
    private val audio: AudioManager = app.getSystemService(AudioManager::class.java)!!
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
        .build()
    /**
     * Negative focus-change codes mean focus was lost, even if only briefly or for ducking, and
     * each of them pauses playback.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener { change -> if (change < 0) pause() }
        .build()
    private var player: MediaPlayer? = null
    /**
     * Bytes the prepared player reads from; they are kept until stop zero-fills them.
     */
    private var plain: ByteArray? = null
    private var job: Job? = null
    private var ticker: Job? = null
    /**
     * Each load captures this value, and every stop increments it, so a load compares it before it
     * publishes its player.
     */
    private var generation = 0
    private var closed = false
    /**
     * Set when playback is wanted but no surface exists yet; surface() consumes it.
     */
    private var playOnSurface = false
    private var surface: Surface? = null

    private val renderSurfaceDelegate = lazy { VideoPlaybackSurface(app) { surface(it) } }
    val renderSurface: VideoPlaybackSurface by renderSurfaceDelegate
    var playing by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    var position by mutableIntStateOf(0)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * For a VideoClip the first rendition's width/height is used, so 720x1280 gives 0.5625; other
     * videos start square until metadata supplies a ratio. first() needs at least one rendition.
     */
    var ratio by mutableFloatStateOf(
        if (video is VideoClip) video.renditions.first().let { it.width.toFloat() / it.height }
        else 1f
    )
        private set
    /**
     * Needs a non-empty quality list.
     */
    var quality by mutableStateOf(video.qualities.first())
        private set

    val qualities: List<String> get() = video.qualities
    /**
     * Same or unknown values are ignored. The position is read before stop, because stop resets it
     * to 0; it is then restored so the next load seeks back to it.
     */
    fun selectQuality(value: String) {
        if (value == quality || value !in qualities) return
        val resume = playing || playOnSurface
        val at = currentPosition()
        stop()
        quality = value
        position = at
        if (resume) toggleWhenReady()
    }

    /**
     * Acts only on the surface currently attached (identity check), so a late release of an old
     * surface after a new one has arrived changes nothing. The player stays prepared, unlike with
     * stop.
     */
    fun releaseSurface(value: Surface) {
        if (surface !== value) return
        val resume = playing || playOnSurface
        surface = null
        player?.setSurface(null)
        runCatching { player?.pause() }
        playing = false
        ticker?.cancel()
        audio.abandonAudioFocusRequest(focus)
        // Resume once a new surface arrives if playback was running.
        playOnSurface = resume
    }

    /**
     * A null surface pauses; a new one replays a start that was deferred while no surface existed.
     */
    fun surface(value: Surface?) {
        surface = value
        player?.setSurface(value)
        if (value == null) pause() else if (playOnSurface) {
            playOnSurface = false
            toggle()
        }
    }
    fun toggleWhenReady() {
        if (surface == null) playOnSurface = true else toggle()
    }
    fun playWhenReady() {
        // Unlike toggleWhenReady, this never pauses and does nothing while a load is in flight.
        if (!playing && !loading) toggleWhenReady()
    }
    /**
     * The shared semaphore allows one decode at a time across all instances; the result is null
     * when the attachment is not stored locally.
     */
    suspend fun thumbnail(): Bitmap? = decodes.withPermit {
        withContext(Dispatchers.IO) {
            if (!files.exists(video as ProtectedAttachment)) null else {
                val bytes = video.playbackBytes(
                    NetworkConfig.fromBuild().encryptionServerId,
                    files.bytes(video as ProtectedAttachment),
                    quality
                )
                try {
                    val metadata = MediaMetadataRetriever()
                    try {
                        metadata.setDataSource(VoiceDataSource(bytes))
                        val size = displayRatio(metadata)
                        withContext(Dispatchers.Main) {
                            // The ratio is written on the main thread, and only if the instance is
                            // still open and the device owner has not changed.
                            if (!closed && DeviceIdentity(app).id == owner) size?.let { ratio = it }
                        }
                        // On O_MR1 and later, the sync frame nearest to time 0 is scaled to fit
                        // 400x400; older releases use the legacy path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) metadata.getScaledFrameAtTime(
                            0L,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            400,
                            400
                        ) else legacyVideoNoteThumbnail(metadata)
                    } finally {
                        metadata.release()
                    }
                } finally {
                    // Zeroed even when decoding throws.
                    bytes.fill(0)
                }
            }
        }
    }
    /**
     * The order matters: a running note pauses; a load in flight or a missing surface ignores the
     * call; a live call or refused audio focus sets an error; another instance that is playing
     * gets paused; an existing player just restarts; otherwise a new load begins.
     */
    fun toggle() {
        if (playing) {
            pause()
            return
        }
        if (loading || surface == null) return
        if (AudioCalls.get(app).state.value?.live == true) {
            error = uiText(R.string.copy_fd3b474721f5, "Сначала заверши звонок")
            return
        }
        active?.takeIf { it !== this }?.pause()
        active = this
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            error = uiText(R.string.copy_669a32bb5fb3, "Звук сейчас занят")
            return
        }
        if (player != null) {
            start()
            return
        }
        loading = true
        error = null
        val run = ++generation
        job = scope.launch {
            var bytes: ByteArray? = null
            var ready: MediaPlayer? = null
            var size: Float? = null
            try {
                withContext(Dispatchers.IO) {
                    bytes = video.playbackBytes(
                        NetworkConfig.fromBuild().encryptionServerId,
                        files.bytes(video as ProtectedAttachment),
                        quality
                    )
                    val metadata = MediaMetadataRetriever()
                    try {
                        metadata.setDataSource(VoiceDataSource(requireNotNull(bytes)))
                        size = displayRatio(metadata)
                    } finally {
                        metadata.release()
                    }
                    ready = MediaPlayer().apply {
                        setAudioAttributes(attributes)
                        setDataSource(VoiceDataSource(requireNotNull(bytes)))
                        prepare()
                    }
                }
                // Drop the result if a newer load started or the device owner changed meanwhile.
                check(run == generation && DeviceIdentity(app).id == owner)
                // Ownership moves to the fields, and the locals are cleared so the finally block
                // neither releases the player nor zeroes the bytes.
                player = ready
                plain = bytes
                ready = null
                bytes = null
                val active = player
                if (active != null) {
                    size?.let { ratio = it }
                    active.setSurface(surface)
                    // Restores a position kept from selectQuality, seek or pause.
                    if (position > 0) active.seekTo(position.toLong(), MediaPlayer.SEEK_CLOSEST)
                    active.setOnCompletionListener {
                        playing = false
                        // Setting the position to the duration makes the next start rewind to 0.
                        position = video.durationMs
                        ticker?.cancel()
                        audio.abandonAudioFocusRequest(focus)
                    }
                    active.setOnErrorListener { _, _, _ ->
                        stop()
                        error = uiText(R.string.copy_642734effc27, "Не удалось воспроизвести запись")
                        true
                    }
                }
                // If the surface went away during the load, the start waits until surface() gets a
                // new one.
                if (surface != null) start() else {
                    playOnSurface = true
                    loading = false
                }
            } catch (error: CancellationException) {
                // Rethrown so that a cancelled load is not reported as a failure.
                throw error
            } catch (_: Exception) {
                if (run == generation) {
                    stop()
                    error = uiText(R.string.copy_743a1c18ddb6, "Запись пока недоступна. Попробуй ещё раз")
                }
            } finally {
                ready?.release()
                bytes?.fill(0)
                // Only the newest load may clear loading; a stale one would clear the flag of a
                // newer load.
                if (run == generation) loading = false
            }
        }
    }
    private fun start() = runCatching {
        // A note that was played to the end starts again from the beginning.
        if (position >= video.durationMs) {
            player?.seekTo(0)
            position = 0
        }
        player?.start()
        playing = true
        loading = false
        ticker?.cancel()
        // Polls the player every 100 ms while playing so the position state follows the playback.
        ticker = scope.launch {
            while (isActive && playing) {
                position = player?.currentPosition ?: 0
                delay(100)
            }
        }
    }.onFailure {
        stop()
        error = uiText(R.string.copy_642734effc27, "Не удалось воспроизвести запись")
    }.let { }
    /**
     * Falls back to the stored position when there is no player or when reading it throws.
     */
    private fun currentPosition(): Int = runCatching { player?.currentPosition ?: position }.getOrElse { position }
    fun seek(fraction: Float) = runCatching {
        // The fraction is clamped, so 0.25 of a 8000 ms note gives 2000. Without a player only the
        // position changes; it is applied once a load finishes.
        val target = (fraction.coerceIn(0f, 1f) * video.durationMs).toInt()
        player?.seekTo(target.toLong(), MediaPlayer.SEEK_CLOSEST)
        position = target
    }.let { }
    fun pause() {
        playOnSurface = false
        // Pausing during a load cancels the load entirely.
        if (loading) {
            stop()
            return
        }
        runCatching { player?.pause() }
        position = currentPosition()
        playing = false
        ticker?.cancel()
        audio.abandonAudioFocusRequest(focus)
    }
    fun stop() {
        playOnSurface = false
        // Invalidates any load still in flight, so that load neither publishes nor clears loading.
        generation++
        job?.cancel()
        job = null
        ticker?.cancel()
        player?.release()
        player = null
        plain?.fill(0)
        plain = null
        playing = false
        loading = false
        position = 0
        audio.abandonAudioFocusRequest(focus)
    }
    override fun close() {
        // The closed flag stops a thumbnail that is still running from writing the ratio.
        closed = true
        stop()
        surface = null
        // The render surface is checked first so that it is not created just to be closed.
        if (renderSurfaceDelegate.isInitialized()) renderSurface.close()
        if (active === this) active = null
    }

    companion object {
        private val decodes = Semaphore(1)
        /**
         * The instance playing most recently; toggle pauses it before another one starts.
         */
        private var active: VideoNotePlayback? = null
    }
}

/*
 * Plays a music track through one ExoPlayer and publishes its progress, loading state and errors
 * as Compose state. toggle pauses, resumes the existing player, or launches a coroutine that uses
 * an offline copy or resolves a stream URL, then builds a cached HTTP source and a new player. A
 * generation counter is raised by pause, fail and stop, so stale coroutines, listeners and the
 * ticker find their captured request outdated and do nothing. Before starting, toggle stops the
 * previously active instance and the other playback classes, then records itself in the
 * companion's active reference.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The scope runs resolution, the ticker and completion callbacks; after close the instance ignores
 * toggle.
 */
internal class VkMusicPlayback(context: Context, private val scope: CoroutineScope) : AutoCloseable {
    private val app = context.applicationContext
    /**
     * Device identity captured at construction; current() compares it with a fresh read to notice
     * that the account changed.
     */
    private val owner = DeviceIdentity(app).id
    private val access = VkWebMusicAccess(app)
    private var player: ExoPlayer? = null
    private var job: Job? = null
    private var ticker: Job? = null
    private var selected: VkTrack? = null
    private var playbackSession: VkWebSession? = null
    /**
     * Each new load takes ++generation as its request, and every asynchronous step compares its
     * request with this value before touching state.
     */
    private var generation = 0
    private var closed = false
    /**
     * Elapsed-realtime stamp of the latest data transfer, play or seek, refreshed by the transfer
     * listener and by seek.
     */
    private val lastData = AtomicLong()
    var state by mutableStateOf(VoicePlaybackState())
        private set
    /**
     * Invoked on the main thread when the track ends while its generation is still current.
     */
    var onCompleted: (() -> Unit)? = null

    fun toggle(track: VkTrack, downloadedOnly: Boolean = false, startPositionMs: Int = 0) {
        if (closed) return
        // Tapping the track that is already playing or loading pauses it.
        if (selected?.key == track.key && (state.playing || state.loading)) { pause(); return }
        // Playback is refused while logging out, after an identity or web session change, or
        // during a live call; only the error is set and any player stays as it is.
        if (!current() || AudioCalls.get(app).state.value?.live == true) {
            state = state.copy(
                error = uiText(
                    R.string.copy_23ed0e3c02ad,
                    "\u0417\u0432\u0443\u043a \u0441\u0435\u0439\u0447\u0430\u0441 \u0437\u0430\u043d\u044f\u0442 \u0437\u0432\u043e\u043d\u043a\u043e\u043c"
                )
            ); return
        }
        // Only the active instance, other players and this one's registration change here; state
        // is untouched until a load starts.
        active?.takeIf { it !== this }?.stop()
        VoicePlayback.stopActive(); MusicFilePlayback.stopActive(); active = this
        // Resume path: same track with a kept player restarts from 0 if ended, prepares again if
        // idle, and keeps the current generation.
        if (selected?.key == track.key) {
            player?.let { ready ->
                if (ready.playbackState == Player.STATE_ENDED) ready.seekTo(0L)
                if (ready.playbackState == Player.STATE_IDLE) ready.prepare()
                state = state.copy(error = null); lastData.set(SystemClock.elapsedRealtime())
                ready.play(); watch(ready, generation); return
            }
        }
        // The same track without a player, after fail or a pause during loading, keeps its saved
        // position; otherwise the start is clamped to the track length, e.g. duration 200 s and
        // start 250000 ms gives 200000.
        val initialPosition = if (selected?.key == track.key) state.position else startPositionMs.coerceIn(0, track.duration * 1_000)
        // releasePlayer cancels any previous job and ticker before request snapshots the new
        // generation.
        releasePlayer(); selected = track; val request = ++generation
        state = VoicePlaybackState(loading = true, position = initialPosition, durationMs = track.duration * 1_000)
        // On the main thread, where the player lives, whatever dispatcher the caller's scope resumes on.
        job = scope.launch(Dispatchers.Main.immediate) {
            try {
                playbackSession = null
                // An offline copy supplies its own URI and data source factory, skipping network
                // resolution entirely.
                val offline = withContext(Dispatchers.IO) { ShumotekaOffline.playbackSource(app, owner, track) }
                val urlAndFactory = offline?.let { it.uri to it.factory } ?: run {
                    // When downloadedOnly is set, a missing copy fails instead of streaming.
                    if (downloadedOnly) throw VkMusicFailure(
                        uiText(
                            R.string.music_download_missing,
                            "\u041a\u0430\u0441\u0441\u0435\u0442\u0430 \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u0430 \u0438\u043b\u0438 \u0435\u0451 \u043a\u043e\u043f\u0438\u044f \u0443\u0434\u0430\u043b\u0435\u043d\u0430"
                        )
                    )
                    // Read before the guest attempt; it is used only as the fallback.
                    val initialSession = access.load()
                    val (url, session) = cancellableMusicRequest<Pair<String, VkWebSession?>> { cancellation ->
                        try {
                            // The guest API is tried first and yields no session.
                            VkGuestMusicApi { method -> vkGuestTrackRequest(method, cancellation) }.resolve(track) to null
                        } catch (error: VkMusicFailure) {
                            // Without a stored web session, the guest failure is the final error.
                            if (initialSession == null) throw error
                            // The session lambda returns the session only while it still equals
                            // initialSession, so a login change mid-request yields null.
                            VkWebMusicApi(
                                session = { access.load()?.takeIf { it == initialSession } },
                                exchange = { session, req -> vkWebMusicRequest(session, req, cancellation) }
                            ).resolve(track) to initialSession
                        }
                    }
                    // Kept so current() rejects further steps if the stored session later differs
                    // from this one.
                    playbackSession = session
                    val cache = withContext(Dispatchers.IO) { StreamMusicCache.get(app, owner) }
                    // A failed check throws IllegalStateException, which the generic handler turns
                    // into fail only if request still matches generation.
                    check(!closed && request == generation && current())
                    // Guest streams use a fixed user agent and a fallback domain for the Referer.
                    val userAgent = session?.userAgent ?: "shumIM/guest-audio (Android)"
                    val musicDomain = session?.musicDomain() ?: "vk.com"
                    // Reads go through the stream cache first; misses pass each DataSpec through
                    // vkStream before the HTTP request, and new data is written to the cache in
                    // 256 KiB (262144-byte) fragments.
                    val source = CacheDataSource.Factory()
                        .setCache(cache)
                        .setUpstreamDataSourceFactory(ResolvingDataSource.Factory(
                            DefaultHttpDataSource.Factory()
                                .setUserAgent(userAgent)
                                .setDefaultRequestProperties(mapOf("Referer" to "https://$musicDomain/"))
                                .setConnectTimeoutMs(30_000)
                                .setReadTimeoutMs(30_000)
                                .setTransferListener(object : TransferListener {
                                    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
                                    // Both start and every chunk refresh lastData, so it tracks
                                    // the last moment bytes actually arrived.
                                    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                                        lastData.set(SystemClock.elapsedRealtime())
                                    }
                                    override fun onBytesTransferred(
                                        source: DataSource,
                                        dataSpec: DataSpec,
                                        isNetwork: Boolean,
                                        bytesTransferred: Int
                                    ) {
                                        lastData.set(SystemClock.elapsedRealtime())
                                    }
                                    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
                                }),
                            ::vkStream)
                        )
                        .setCacheWriteDataSinkFactory(
                            CacheDataSink.Factory().setCache(cache).setFragmentSize(256 * 1024L)
                        )
                    url to source
                }
                val source = urlAndFactory.second
                // Repeated here because the offline branch skips the earlier check.
                check(!closed && request == generation && current())
                // Buffers between 10 and 30 seconds, starts after 750 ms and resumes after 1.5 s
                // of rebuffering; with time priority off, the 8 MiB target can stop loading before
                // the time minimum.
                val loadControl = DefaultLoadControl.Builder()
                    // Streaming keeps only a short startup/network safety window.
                    .setBufferDurationsMs(10_000, 30_000, 750, 1_500)
                    // A small in-memory rewind window serves immediate backward seeks.
                    .setBackBuffer(60_000, true)
                    .setTargetBufferBytes(8 * 1_024 * 1_024)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .build()
                val ready = ExoPlayer.Builder(app, MusicRenderers(app))
                    .setLoadControl(loadControl)
                    .setMediaSourceFactory(
                        DefaultMediaSourceFactory(source)
                            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(5))
                    ).build()
                player = ready
                // The true flag lets the player request and follow audio focus itself.
                ready.setAudioAttributes(
                    AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                    true
                )
                // Keeps the CPU awake during playback; Wi-Fi is not held.
                ready.setWakeMode(C.WAKE_MODE_LOCAL)
                // Pauses automatically when audio output becomes noisy, such as on headphone
                // unplug.
                ready.setHandleAudioBecomingNoisy(true)
                ready.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) { if (request == generation) update(ready) }
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (request == generation) update(ready)
                        // Posted on Main rather than run inline, so onCompleted runs after the
                        // listener returns; generation is checked again because a stop in between
                        // must suppress it.
                        if (request == generation && playbackState == Player.STATE_ENDED) scope.launch(Dispatchers.Main) {
                            if (request == generation) onCompleted?.invoke()
                        }
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        if (request == generation) fail(
                            uiText(
                                R.string.copy_03fe8900fd6b,
                                "\u041c\u0443\u0437\u044b\u043a\u0430 \u0441\u0435\u0439\u0447\u0430\u0441 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430. \u041f\u0440\u043e\u0432\u0435\u0440\u044c \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435"
                            )
                        )
                    }
                    override fun onPositionDiscontinuity(
                        oldPosition: Player.PositionInfo,
                        newPosition: Player.PositionInfo,
                        reason: Int
                    ) {
                        if (request == generation) update(ready)
                    }
                })
                // The start position is handed over with the item, so playback begins there
                // without a separate seek.
                ready.setMediaItem(MediaItem.fromUri(urlAndFactory.first), initialPosition.toLong())
                lastData.set(SystemClock.elapsedRealtime())
                ready.prepare(); ready.play(); watch(ready, request)
            } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) {
                // A VkMusicFailure shows its own message; any other exception shows the generic
                // unavailable text.
                if (request == generation) fail(
                    (error as? VkMusicFailure)?.message ?: uiText(
                        R.string.copy_03fe8900fd6b,
                        "\u041c\u0443\u0437\u044b\u043a\u0430 \u0441\u0435\u0439\u0447\u0430\u0441 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430. \u041f\u0440\u043e\u0432\u0435\u0440\u044c \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435"
                    )
                )
            }
        }
    }

    /**
     * False while logging out, when the device identity no longer matches the captured owner, or
     * when the stored session differs from the one used to resolve the stream.
     */
    private fun current() = !AccountStorage.loggingOut(app) && owner == DeviceIdentity(app).id &&
        (playbackSession == null || access.load() == playbackSession)

    private fun update(ready: ExoPlayer) {
        val buffering = ready.playbackState == Player.STATE_BUFFERING
        // Until the player knows the duration, the previous value from the track length is kept; a
        // known duration is clamped to Int range.
        val durationMs = ready.duration.takeIf { it > 0 && it != C.TIME_UNSET }
            ?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: state.durationMs
        // loading marks only a stall at position 0 before the first frame, while buffering covers
        // any stall while playWhenReady; e.g. currentPosition 185300 with duration 180000 reports
        // 180000.
        state = state.copy(
            playing = ready.playWhenReady && ready.playbackState !in listOf(Player.STATE_IDLE, Player.STATE_ENDED),
            loading = buffering && ready.playWhenReady && ready.currentPosition == 0L,
            position = ready.currentPosition.coerceIn(0L, durationMs.toLong()).toInt(),
            durationMs = durationMs,
            buffering = buffering && ready.playWhenReady
        )
    }

    private fun watch(ready: ExoPlayer, request: Int) {
        ticker?.cancel()
        // Polls every 500 ms and ends on its own once the generation moves on or a different
        // player is installed.
        ticker = scope.launch(Dispatchers.Main.immediate) { while (request == generation && player === ready) {
            update(ready)
            delay(500)
        } }
    }

    fun seek(fraction: Float) {
        // NaN, infinite fractions and unknown durations are ignored; otherwise 0.25 of 200000 ms
        // seeks to 50000.
        if (!fraction.isFinite() || state.durationMs <= 0) return
        val target = (fraction.coerceIn(0f, 1f) * state.durationMs).toInt()
        // Without a player nothing happens, not even the state update.
        player?.let { it.seekTo(target.toLong()); state = state.copy(position = target); lastData.set(SystemClock.elapsedRealtime()) }
    }

    fun pause() {
        // While still resolving, raising generation makes the pending coroutine's checks and fail
        // calls inert; with a player, generation is kept so toggle can resume it.
        job?.cancel(); job = null; if (player == null) generation++
        player?.pause(); ticker?.cancel()
        state = state.copy(playing = false, loading = false, buffering = false)
    }

    private fun releasePlayer() {
        job?.cancel(); job = null; ticker?.cancel(); ticker = null
        player?.release(); player = null
    }

    /**
     * Position and duration survive from the old state and selected is kept, so toggling the same
     * track again rebuilds at the saved position.
     */
    private fun fail(message: String) {
        val old = state
        generation++; releasePlayer()
        state = old.copy(playing = false, loading = false, error = message, buffering = false)
    }

    fun stop() {
        // Full reset: raises generation, releases the player and forgets the track and session.
        generation++; releasePlayer(); selected = null; playbackSession = null
        // Clears the shared reference only when it still points at this instance.
        state = VoicePlaybackState(); if (active === this) active = null
    }

    /**
     * closed is set after stop, so any later toggle returns immediately.
     */
    override fun close() { stop(); closed = true }

    companion object {
        /**
         * The instance that most recently started playback, shared by all instances so a new start
         * can stop it.
         */
        private var active: VkMusicPlayback? = null
        fun stopActive() { active?.stop() }
    }
}

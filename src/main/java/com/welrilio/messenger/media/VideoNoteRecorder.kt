/*
 * Records short square video notes from the camera and microphone into a temporary MP4, then
 * encrypts and saves them, publishing progress as a StateFlow of VideoNoteDraft. Public calls
 * change the state on the caller's thread and queue the slow recorder work through one
 * mutex-guarded lane on a background dispatcher. A generation counter ties each queued block,
 * timer and recorder callback to the attempt that created it, so results from an abandoned attempt
 * are dropped. Recording begins only once both start and a preview texture have arrived, in either
 * order, and a live call cancels an active or pending recording.
 */
package com.welrilio.messenger.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.welrilio.messenger.R
import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * close marks the recorder closed and cancels; after that start refuses and queued work stops
 * publishing.
 */
class VideoNoteRecorder(
    context: Context,
    private val scope: CoroutineScope,
) : AutoCloseable {
    /**
     * The application context is kept so long-running background work does not hold on to the
     * caller's context.
     */
    private val app: Context = context.applicationContext
    private val _state = MutableStateFlow(VideoNoteDraft())
    val state: StateFlow<VideoNoteDraft> = _state.asStateFlow()
    /**
     * Serializes command blocks, so stop, release and file cleanup never overlap an open or finish
     * that is still running.
     */
    private val lane = Mutex()
    // Bumped on every start, finish and cancel; stale background work compares against it and bails out.
    private val generation = AtomicInteger()
    /**
     * Device identity captured at start; open and finish compare against it and abort if the
     * identity changed meanwhile.
     */
    private var owner = ""
    private var closed = false

    private var preview: SurfaceTexture? = null
    private var recorder: MediaRecorder? = null
    @Volatile private var pipeline: VideoNoteCamera? = null
    private var file: File? = null
    /**
     * True from open until its background block publishes success or failure, or until cancel
     * resets it; stops preview from opening twice.
     */
    private var opening = false
    /**
     * elapsedRealtime when the recorder started; duration is now minus this.
     */
    private var started = 0L
    private var ticker: Job? = null

    /**
     * A call going live while finishing also discards the note: cancel bumps the generation, so
     * finish skips publishing and removes the saved copy.
     */
    init {
        scope.launch {
            AudioCalls.get(app).state.collect { call ->
                if (call?.live == true && (_state.value.recording || _state.value.busy)) this@VideoNoteRecorder.cancel()
            }
        }
    }

    // Runs recorder work one command at a time on a background thread, even if the caller gets cancelled.
    private fun command(block: suspend () -> Unit): Job =
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // UNDISPATCHED queues on the mutex immediately, in call order; NonCancellable keeps
            // cleanup running even if the launching job is cancelled.
            withContext(NonCancellable) { lane.withLock { withContext(Dispatchers.Default) { block() } } }
        }

    /**
     * A null texture means the preview is gone, so any active or pending recording is cancelled; a
     * new texture resumes a start that was waiting for one.
     */
    fun preview(texture: SurfaceTexture?) {
        preview = texture
        if (texture == null) {
            pipeline?.detachPreview()
            if (_state.value.recording || _state.value.busy) cancel()
        } else if (_state.value.busy && !opening) open()
    }

    fun start(chat: String) {
        // Ignored while recording, opening, finishing, or while a finished note is still waiting
        // to be sent or cancelled.
        if (closed || _state.value.recording || _state.value.busy || _state.value.video != null) return
        if (AudioCalls.get(app).state.value?.live == true) {
            _state.value = VideoNoteDraft(chat = chat, error = uiText(R.string.copy_fd3b474721f5, "Сначала заверши звонок"))
            return
        }
        if (listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).any {
                ContextCompat.checkSelfPermission(app, it) != PackageManager.PERMISSION_GRANTED
            }
        ) {
            _state.value = VideoNoteDraft(
                chat = chat,
                error = uiText(R.string.copy_79401e760ae2, "Разреши камеру и микрофон, затем удерживай значок"),
            )
            return
        }
        // Makes any leftover work from an earlier attempt stale.
        generation.incrementAndGet()
        owner = DeviceIdentity(app).id
        _state.value = VideoNoteDraft(chat = chat, busy = true)
        // Without a texture the attempt stays busy until preview supplies one.
        if (preview != null) open()
    }

    private fun open() {
        if (opening) return
        opening = true
        // Token and texture are captured now; a later cancel invalidates this block through the
        // generation rather than through these values.
        val token = generation.get()
        val texture = preview ?: run {
            opening = false
            return
        }
        val sender = owner
        command {
            // A cancel between queuing and running makes the block do nothing.
            if (token != generation.get() || closed) return@command
            try {
                val directory = File(app.noBackupFilesDir, "video-note-recording").apply {
                    check(isDirectory || mkdirs())
                }
                // Removes MP4s left by earlier sessions before creating this one.
                directory.listFiles()?.filter { it.name.endsWith(".mp4") }?.forEach { it.delete() }
                val output = File.createTempFile("note-", ".mp4", directory)
                file = output
                // Stored in the field before configuration so release can reach it if any setter
                // throws.
                val recording = MediaRecorder().also { recorder = it }
                recording.setAudioSource(MediaRecorder.AudioSource.MIC)
                recording.setVideoSource(MediaRecorder.VideoSource.SURFACE)
                recording.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                recording.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                recording.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                recording.setAudioChannels(1)
                recording.setAudioSamplingRate(44_100)
                recording.setAudioEncodingBitRate(48_000)
                recording.setVideoSize(480, 480)
                recording.setVideoFrameRate(24)
                recording.setVideoEncodingBitRate(550_000)
                recording.setOrientationHint(0)
                // Reaching either limit sends an info event that calls finish, so the note ends as
                // if the user let go.
                recording.setMaxDuration(59_500)
                recording.setMaxFileSize(6_225_920L)
                recording.setOutputFile(output.absolutePath)
                recording.setOnInfoListener { _, what, _ ->
                    scope.launch {
                        // The token check ignores events from a recorder that finish or cancel
                        // already replaced.
                        if (token == generation.get() && what in listOf(
                                MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
                                MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED,
                            )
                        ) finish()
                    }
                }
                recording.setOnErrorListener { _, _, _ ->
                    scope.launch {
                        fail(token, uiText(R.string.copy_1b6299fe6862, "Камера прервала запись. Попробуй ещё раз"))
                    }
                }
                // MediaRecorder only provides its input surface after prepare, so the camera can
                // start only now.
                recording.prepare()
                val camera = VideoNoteCamera(app) {
                    scope.launch {
                        fail(token, uiText(R.string.copy_61109df4a995, "Камера сейчас недоступна"))
                    }
                }
                pipeline = camera
                camera.start(recording.surface, texture)
                // Rechecked after the slow camera startup; a failed check throws into the catch
                // below, which releases everything.
                check(token == generation.get() && !closed && DeviceIdentity(app).id == sender)
                check(AudioCalls.get(app).state.value?.live != true)
                recording.start()
                started = SystemClock.elapsedRealtime()
                // If the token is stale here, the recorder keeps running only until the cleanup
                // command queued by cancel runs after this block and stops it.
                withContext(Dispatchers.Main.immediate) {
                    if (token != generation.get()) return@withContext
                    opening = false
                    _state.value = _state.value.copy(
                        recording = true,
                        busy = false,
                        cameraLabel = camera.lens?.label,
                        cameraCount = camera.lensCount,
                    )
                    // Publishes the elapsed time while this recording is current.
                    ticker = scope.launch {
                        while (isActive && token == generation.get()) {
                            delay(100)
                            if (token == generation.get()) {
                                _state.value = _state.value.copy(
                                    duration = (SystemClock.elapsedRealtime() - started).toInt(),
                                )
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // Any setup failure releases camera and recorder, deletes the partial file and
                // leaves an error draft that keeps the chat.
                release()
                file?.delete()
                file = null
                withContext(Dispatchers.Main.immediate) {
                    if (token != generation.get()) return@withContext
                    opening = false
                    _state.value = VideoNoteDraft(
                        chat = _state.value.chat,
                        error = uiText(R.string.copy_63b893241b09, "Не удалось включить камеру и микрофон"),
                    )
                }
            }
        }
    }

    fun switchCamera() {
        // Only during recording, not during another switch, and only with at least two lenses.
        if (!_state.value.recording || _state.value.switching || _state.value.cameraCount < 2) return
        val token = generation.get()
        _state.value = _state.value.copy(switching = true)
        command {
            if (token != generation.get()) return@command
            try {
                // A missing pipeline throws and ends the recording through fail.
                val camera = requireNotNull(pipeline)
                camera.switch()
                withContext(Dispatchers.Main.immediate) {
                    if (token == generation.get()) {
                        _state.value = _state.value.copy(
                            switching = false,
                            cameraLabel = camera.lens?.label,
                            cameraCount = camera.lensCount,
                        )
                    }
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main.immediate) {
                    fail(token, uiText(R.string.copy_a58c343948fe, "Камера отключилась. Запиши ещё раз"))
                }
            }
        }
    }

    /**
     * Not recording: with nothing pending, cancel just resets the draft; while opening, cancel
     * aborts the attempt; while finishing or holding a note, nothing happens.
     */
    fun finish() {
        if (!_state.value.recording) {
            if (_state.value.video == null && !_state.value.busy) {
                cancel()
                return
            }
            if (opening) cancel()
            return
        }
        // Duration is taken at release time, before the slow stop.
        val completed = _state.value.copy(duration = (SystemClock.elapsedRealtime() - started).toInt())
        // The new generation invalidates the ticker and this recording's callbacks, so a late
        // max-duration event cannot start a second finish.
        val token = generation.incrementAndGet()
        val sender = owner
        ticker?.cancel()
        ticker = null
        _state.value = completed.copy(recording = false, busy = true, switching = false)
        command {
            // finish takes ownership of the file so cancel's cleanup does not delete it mid-read;
            // it is deleted in the finally below.
            val source = file
            file = null
            // Saved note that is removed again unless it reaches the state.
            var encrypted: VideoNote? = null
            try {
                pipeline?.close()
                pipeline = null
                // The recorder must stop before the MP4 is complete and readable.
                requireNotNull(recorder).stop()
                release()
                // Recordings under 300 ms fail; releasing after 250 ms ends in the error draft.
                check(source != null && completed.duration >= 300)
                check(DeviceIdentity(app).id == sender)
                // The whole MP4 is loaded into memory; the plaintext copy is zero-filled after
                // encryption whether or not it succeeds.
                val plain = source.readBytes()
                try {
                    val (note, record) = VideoNote.encrypt(
                        NetworkConfig.fromBuild().encryptionServerId,
                        requireNotNull(completed.chat),
                        sender,
                        plain,
                        completed.duration.coerceAtMost(60_000),
                    )
                    note.validatePlain(plain)
                    PhotoFiles(app, sender).save(note, record)
                    encrypted = note
                } finally {
                    plain.fill(0)
                }
                withContext(Dispatchers.Main.immediate) {
                    // If the attempt was cancelled, the identity changed or the recorder closed,
                    // the note stays unpublished and the finally removes it.
                    if (closed || token != generation.get() || DeviceIdentity(app).id != sender) return@withContext
                    _state.value = completed.copy(recording = false, busy = false, video = encrypted, switching = false)
                    // Cleared so the finally keeps the published note.
                    encrypted = null
                }
            } catch (_: Exception) {
                release()
                withContext(Dispatchers.Main.immediate) {
                    if (closed || token != generation.get()) return@withContext
                    _state.value = VideoNoteDraft(
                        chat = completed.chat,
                        error = uiText(R.string.copy_99179b79eb12, "Запись не получилась. Удерживай значок чуть дольше"),
                    )
                }
            } finally {
                // The temporary MP4 is deleted on every path.
                source?.delete()
                encrypted?.let { PhotoFiles(app, sender).remove(it) }
            }
        }
    }

    /**
     * sending sets busy while a note is present, which makes cancel a no-op until sent or error is
     * called.
     */
    fun sending() = _state.update { it.copy(busy = true, error = null) }
    fun sent() = _state.update { VideoNoteDraft() }
    fun error(text: String) = _state.update { it.copy(busy = false, error = text) }

    fun cancel() {
        // A note that is being sent cannot be cancelled.
        if (_state.value.busy && _state.value.video != null) return
        generation.incrementAndGet()
        opening = false
        ticker?.cancel()
        ticker = null
        // A finished, unsent note is removed from storage by the cleanup command.
        val ready = _state.value.video
        _state.value = VideoNoteDraft()
        command {
            // stop throws if the recorder never started, so it is wrapped.
            runCatching { recorder?.stop() }
            release()
            file?.delete()
            file = null
            ready?.let { PhotoFiles(app, it.sender).remove(it) }
        }
    }

    /**
     * Each close is wrapped so one failure does not skip the other; both fields end null.
     */
    private fun release() {
        runCatching { pipeline?.close() }
        pipeline = null
        runCatching { recorder?.release() }
        recorder = null
    }

    /**
     * Stale failures are ignored; cancel resets to an empty draft first, then the error draft
     * restores the chat.
     */
    private fun fail(token: Int, message: String) {
        if (token != generation.get() || closed) return
        val chat = _state.value.chat
        cancel()
        _state.value = VideoNoteDraft(chat = chat, error = message)
    }

    override fun close() {
        // Set before cancel so queued blocks see it and stop publishing.
        closed = true
        cancel()
    }
}

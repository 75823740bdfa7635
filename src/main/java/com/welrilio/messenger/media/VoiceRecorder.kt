/*
 * Records a voice message from the microphone into a temporary M4A file, reports progress through
 * the VoiceDraft state flow, then encrypts and stores the clip as a Voice. start launches a
 * preparation job that creates the file and configures MediaRecorder. Once recording begins, a
 * sampler coroutine polls the amplitude every 100 ms to update the duration and waveform. stop
 * finalizes the recorder and hands the plain file to a background save, while cancel, close and
 * focus loss go through cleanup. The generation counter ties each asynchronous job to the attempt
 * that started it, so a superseded job never overwrites newer state.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.SystemClock
import com.welrilio.messenger.R
import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import java.io.File
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VoiceRecorder(
  context: Context,
  private val scope: CoroutineScope,
  private val io: CoroutineDispatcher = Dispatchers.IO,
) {
  internal val app = context.applicationContext
  private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  internal val _state = MutableStateFlow(VoiceDraft())
  val state: StateFlow<VoiceDraft> = _state.asStateFlow()

  private var recorder: MediaRecorder? = null
  private var file: File? = null
  private var sampler: Job? = null
  private var preparation: Job? = null
  /**
   * Raised by start and cancel; async jobs compare their captured attempt against it before they
   * publish or clean up.
   */
  internal var generation = 0L
  internal var started = 0L
  /**
   * Device identity captured during preparation; the recorder will not start, and the save will
   * not write, if the identity has changed since.
   */
  private var owner = ""
  internal var closed = false
  /**
   * Live levels, one per 100 ms tick, each in 0..100; cleared when a new recording starts.
   */
  internal val samples = ArrayList<Int>()
  private var focused = false
  private val focus =
    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      .setOnAudioFocusChangeListener {
        // Negative focus changes are losses, so any loss ends the recording through stop.
        if (it < 0) {
          focused = false
          stop()
        }
      }
      .build()

  /**
   * A call becoming live at any moment ends a recording or aborts a pending preparation.
   */
  init {
    scope.launch {
      AudioCalls.get(app).state.collect { call ->
        if (call?.live == true) stop()
      }
    }
  }

  fun start(chat: String) {
    // A running preparation means a start is already in flight, so a repeated start is ignored.
    if (preparation?.isCompleted == false) return
    val active = _state.value
    if (closed || active.busy || active.recording || active.voice != null) return
    val call = AudioCalls.get(app).state.value
    // Recording is refused while a call is live or the audio mode is anything but normal.
    if (call?.live == true || audio.mode != AudioManager.MODE_NORMAL) {
      _state.value =
        VoiceDraft(chat = chat, error = uiText(R.string.copy_fd3b474721f5, "Сначала заверши звонок"))
      return
    }
    if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      _state.value =
        VoiceDraft(chat = chat, error = uiText(R.string.copy_7f58ec671766, "Микрофон сейчас занят. Попробуй позже."))
      return
    }
    focused = true
    val attempt = ++generation
    _state.value = VoiceDraft(chat = chat, busy = true)
    val job =
      scope.launch(start = CoroutineStart.LAZY) {
      var created: File? = null
      try {
        owner = DeviceIdentity(app).id
        val output =
          withContext(io) {
            val directory = File(app.noBackupFilesDir, "voice-recording")
            check(directory.isDirectory || directory.mkdirs())
            // Leftover clips from earlier sessions are removed before the new temp file is
            // created.
            directory.listFiles()?.filter { it.name.endsWith(".m4a") }?.forEach { it.delete() }
            File.createTempFile("record-", ".m4a", directory).also { created = it }
          }
        // If cancelled during the file work, created is still set, so the finally block deletes
        // the new file.
        ensureActive()
        file = output
        // Ownership passes to file, which cleanup deletes, so finally must not delete it here.
        created = null

        val next = MediaRecorder()
        recorder = next
        next.setAudioSource(MediaRecorder.AudioSource.MIC)
        next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        next.setAudioChannels(1)
        next.setAudioSamplingRate(44_100)
        next.setAudioEncodingBitRate(64_000)
        next.setMaxDuration(299_500)
        next.setMaxFileSize(6_290_432L)
        next.setOutputFile(output.absolutePath)
        next.setOnInfoListener { _, what, _ ->
          if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
            what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
          ) {
            stop()
          }
        }
        next.setOnErrorListener { _, _, _ -> stop() }
        next.prepare()
        // Conditions may have changed while preparing; a failed check throws into the generic
        // error branch, which cleans up and shows an error.
        check(
          focused && AudioCalls.get(app).state.value?.live != true &&
            DeviceIdentity(app).id == owner
        )
        next.start()

        started = SystemClock.elapsedRealtime()
        samples.clear()
        _state.value = VoiceDraft(chat = chat, recording = true)
        sampler =
          scope.launch {
            if (!isActive) return@launch
            delay(100)
            while (true) {
              val amplitude = runCatching { next.maxAmplitude }.getOrDefault(0)
              // Square-root scaling lifts quiet input: an amplitude of 8192 out of 32767 gives
              // sqrt(0.25) = 0.5, stored as 50.
              samples +=
                (100 * sqrt(amplitude / 32767.0)).toInt().coerceIn(0, 100)
              _state.value =
                _state.value.copy(
                  duration =
                    (SystemClock.elapsedRealtime() - started)
                      .toInt()
                      .coerceAtMost(300_000),
                  wave = compact(samples),
                )
              // Stops at the same 299 500 ms limit that is set on the recorder, whichever of the
              // two notices it first.
              if (_state.value.duration >= 299_500) {
                stop()
                return@launch
              }
              if (!isActive) return@launch
              delay(100)
            }
          }
      } catch (cancelled: CancellationException) {
        // Only the current attempt resets state; cancel has already raised generation and reset
        // the state itself.
        if (attempt == generation) {
          cleanup()
          _state.value = VoiceDraft()
        }
        throw cancelled
      } catch (error: Exception) {
        if (attempt == generation) {
          cleanup()
          _state.value =
            VoiceDraft(
              chat = chat,
              error = uiText(R.string.copy_7e7968051230, "Не удалось включить микрофон"),
            )
        }
      } finally {
        created?.delete()
        preparation = null
      }
    }.also { preparation = it }
    job.start()
  }

  fun stop() {
    // Outside recording, stop only aborts a pending preparation and drops focus; with nothing
    // pending it does nothing.
    if (!_state.value.recording) {
      preparation?.let {
        focused = false
        audio.abandonAudioFocusRequest(focus)
        it.cancel()
      }
      return
    }
    val draft = _state.value
    val attempt = generation
    val signer = owner
    // Captured before teardown; an empty waveform becomes a single zero level.
    val envelope = compact(samples).ifEmpty { listOf(0) }
    _state.value = draft.copy(recording = false, busy = true)
    sampler?.cancel()
    sampler = null
    val active = recorder
    recorder = null
    val source = file
    file = null
    // A throwing stop marks the clip as failed instead of letting the exception escape.
    val stopped = runCatching { active?.stop() }.isSuccess
    active?.release()
    audio.abandonAudioFocusRequest(focus)
    scope.launch {
      var saved: Voice? = null
      try {
        // A failed stop, a missing file or a clip shorter than 300 ms all go to the error branch.
        if (!stopped || source == null || draft.duration < 300) {
          throw IllegalStateException("Check failed.")
        }
        withContext(Dispatchers.IO) {
          check(signer == DeviceIdentity(app).id)
          val plain = source.readBytes()
          try {
            // Rebuild the waveform from the recorded audio when the live samples need repair;
            // a failed decode falls back to the live samples.
            val decoded =
              try {
                if (VoiceEnvelope.needsRepair(envelope)) VoicePcmEnvelope.decode(plain) else envelope
              } catch (cancelled: CancellationException) {
                throw cancelled
              } catch (_: Exception) {
                null
              }
            val encoded = Voice.encrypt(
              NetworkConfig.fromBuild().encryptionServerId,
              requireNotNull(draft.chat),
              signer,
              plain,
              draft.duration.coerceAtMost(300_000),
              decoded ?: envelope,
            )
            val voice = encoded.first
            val encryptedAudio = encoded.second
            voice.validatePlain(plain)
            PhotoFiles(app, signer).save(voice, encryptedAudio)
            saved = voice
          } finally {
            // Zeroes the plaintext audio bytes whether encryption and saving succeeded or failed.
            plain.fill(0)
          }
        }
        // The result is published only if no newer attempt, close or identity change happened
        // meanwhile; clearing saved then keeps finally from deleting it.
        if (attempt == generation && !closed && DeviceIdentity(app).id == signer) {
          _state.value = draft.copy(recording = false, busy = false, voice = saved)
          saved = null
        }
      } catch (cancelled: CancellationException) {
        throw cancelled
      } catch (error: Exception) {
        if (attempt == generation && !closed) {
          _state.value =
            VoiceDraft(
              chat = draft.chat,
              error = uiText(R.string.copy_b188ca1e5867, "Запись не получилась. Попробуй ещё раз."),
            )
        }
      } finally {
        // Runs even under cancellation: the plain recording is deleted, and an encrypted voice
        // that was never published is removed.
        withContext(NonCancellable + Dispatchers.IO) {
          source?.delete()
          saved?.let { PhotoFiles(app, it.sender).remove(it) }
        }
      }
    }
  }

  /**
   * Shows text as the error and clears busy, keeping the recorded voice.
   */
  fun error(text: String) {
    _state.value = _state.value.copy(busy = false, error = text)
  }

  /**
   * Marks the draft busy and clears any error; cancel refuses to discard a voice in this state.
   */
  fun sending() {
    _state.value = _state.value.copy(busy = true, error = null)
  }

  /**
   * Resets to an empty draft without removing the stored voice file.
   */
  fun sent() {
    _state.value = VoiceDraft()
  }

  fun cancel() {
    if (_state.value.busy && _state.value.voice != null) return
    // Invalidates any in-flight preparation or save, so neither publishes nor resets state
    // afterwards.
    generation += 1
    val pending = preparation
    pending?.cancel()
    val voice = _state.value.voice
    cleanup()
    _state.value = VoiceDraft()
    if (voice != null) {
      // The encrypted file is removed in the background because the draft no longer references it.
      scope.launch(Dispatchers.IO) { PhotoFiles(app, voice.sender).remove(voice) }
    }
  }

  /**
   * Each step tolerates missing parts, so it can run after a partial preparation or a finished
   * recording.
   */
  private fun cleanup() {
    focused = false
    sampler?.cancel()
    sampler = null
    runCatching { recorder?.stop() }
    recorder?.release()
    recorder = null
    file?.delete()
    file = null
    audio.abandonAudioFocusRequest(focus)
  }

  /**
   * Once closed, start refuses new recordings and pending saves no longer publish.
   */
  fun close() {
    closed = true
    preparation?.cancel()
    cleanup()
  }

  companion object {
    fun compact(samples: List<Int>): List<Int> = VoiceEnvelope.compact(samples)
  }
}

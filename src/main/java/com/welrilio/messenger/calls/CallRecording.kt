/*
 * Records a call into an MP4 file: one worker thread encodes a video mix with an AVC encoder and
 * an audio mix with an AAC encoder, muxes both, and publishes the file. WebRTC sinks and the audio
 * callback push input into RecordingVideoMix and RecordingAudioMix, using lane 0 for local and
 * lane 1 for remote, while stopped is false. The worker takes a frame about every 66.7 ms and 20
 * ms audio chunks, all timed by its own microsecond clock. start() suspends until setup succeeds
 * or fails, and stop() suspends until the file has been flushed and reported.
 */
package com.welrilio.messenger.calls

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule

class CallRecording(
    private val context: Context,
    private val report: (RecordingUi) -> Unit,
    private val publish: (File) -> Unit = { CallRecordingFiles.publish(context, it) },
) {
    // The sinks, the audio callback and the encode loop all read this one flag, so setting it ends
    // input and the loop together.
    private val stopped = AtomicBoolean(false)
    // This completes in run's finally block, so stop() returns whether recording succeeded or
    // failed.
    private val ended = CompletableDeferred<Unit>()
    // This completes once the muxer and both encoders are running, or completes exceptionally with
    // the setup error so that start() rethrows it.
    private val ready = CompletableDeferred<Unit>()
    private val video = RecordingVideoMix()
    private val audio = RecordingAudioMix()
    // Audio arrival times and encoder presentation times both count from this monotonic origin, so
    // they share one timeline.
    private val startNs = System.nanoTime()

    val local = VideoSink { frame -> if (!stopped.get()) video.offer(0, frame) }
    val remote = VideoSink { frame -> if (!stopped.get()) video.offer(1, frame) }
    val stopping: Boolean get() = stopped.get()
    // Forwards a discontinuity for lane 0, the local audio.
    fun pauseLocalAudio() = audio.discontinuity(0)

    fun audio(local: Boolean, sample: JavaAudioDeviceModule.AudioSamples) {
        // Samples in any encoding other than 16-bit PCM are dropped silently, and each accepted
        // batch is stamped with its arrival time.
        if (!stopped.get() && sample.audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
            audio.offer(if (local) 0 else 1, sample.data, sample.sampleRate, sample.channelCount, elapsedUs())
        }
    }

    private fun elapsedUs() = (System.nanoTime() - startNs) / 1000

    suspend fun start() {
        // Priority 4 is one step below the normal thread priority.
        Thread({ run() }, "shumim-call-recording").apply { priority = 4 }.start()
        ready.await()
    }

    suspend fun stop() {
        // After this, the worker still drains audio for up to 1 s and waits up to 5 s for end of
        // stream, so stop() can take several seconds.
        stopped.set(true)
        ended.await()
    }

    // Each stop or release is wrapped on its own so that one failing call does not skip the rest.
    private fun cleanup(videoEncoder: MediaCodec?, audioEncoder: MediaCodec?, muxer: MediaMuxer?) {
        stopped.set(true); video.close()
        runCatching { videoEncoder?.stop() }; runCatching { videoEncoder?.release() }
        runCatching { audioEncoder?.stop() }; runCatching { audioEncoder?.release() }
        runCatching { muxer?.release() }
    }

    private fun run() {
        // Encoded sample of one lane (0 = video, 1 = audio), kept until the muxer is started
        data class Encoded(val lane: Int, val bytes: ByteArray, val pts: Long, val flags: Int)

        // These are declared outside the try so the catch blocks can release them and delete a
        // partial file.
        var output: File? = null; var muxer: MediaMuxer? = null
        var videoEncoder: MediaCodec? = null; var audioEncoder: MediaCodec? = null
        try {
            val file = File.createTempFile("conversation-", ".mp4", CallRecordingFiles.directory(context)); output = file
            val mux = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4); muxer = mux
            videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            val codecFmt = videoEncoder.codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats
            // Semi-planar is preferred over planar, and the same choice tells video.frame which
            // layout to produce.
            val colorFmt = when { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar in codecFmt -> MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar in codecFmt -> MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar; else -> error("Unsupported YUV encoder") }
            // The 15 fps rate matches the 66_667 µs frame period used by the loop, and a key frame
            // comes every 2 s.
            videoEncoder.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480).apply { setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFmt); setInteger(MediaFormat.KEY_BIT_RATE, 650_000); setInteger(MediaFormat.KEY_FRAME_RATE, 15); setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2) }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); videoEncoder.start()
            audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            // Mono 48 kHz means a 20 ms chunk holds 960 samples, which is the count read in each
            // step.
            audioEncoder.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1).apply { setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC); setInteger(MediaFormat.KEY_BIT_RATE, 64_000); setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192) }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); audioEncoder.start()
            // Lane 0 is video and lane 1 is audio, and that index is used in encoders, tracks, eos
            // and eosSent.
            val encoders = listOf(videoEncoder, audioEncoder); val tracks = intArrayOf(-1, -1); val eos = BooleanArray(2) { false }; val eosSent = BooleanArray(2) { false }; var muxerStarted = false
            val pending = ArrayList<Encoded>(); var pendingBytes = 0
            fun write(item: Encoded) { mux.writeSampleData(tracks[item.lane], ByteBuffer.wrap(item.bytes), MediaCodec.BufferInfo().apply { set(0, item.bytes.size, item.pts, item.flags) }) }
            fun addTrack(lane: Int) {
                // If an encoder reports a second format change, this check throws and the whole
                // recording fails.
                check(tracks[lane] < 0); tracks[lane] = mux.addTrack(encoders[lane].outputFormat)
                // The muxer starts once both tracks are known; samples queued before that are flushed in pts order
                if (tracks.all { it >= 0 }) {
                    mux.start(); muxerStarted = true
                    pending.sortedBy { it.pts }.forEach(::write); pending.clear(); pendingBytes = 0
                }
            }
            fun drain(lane: Int) {
                val encoder = encoders[lane]; val info = MediaCodec.BufferInfo()
                while (true) {
                    when (val index = encoder.dequeueOutputBuffer(info, 0)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> addTrack(lane)
                        in Int.MIN_VALUE..-1 -> return
                        else -> {
                            // Empty buffers and codec-config buffers are not written as samples.
                            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                                val buffer = requireNotNull(encoder.getOutputBuffer(index)); buffer.position(info.offset); buffer.limit(info.offset + info.size)
                                val item = Encoded(lane, ByteArray(info.size).also(buffer::get), info.presentationTimeUs, info.flags)
                                // Samples queue here until both tracks exist; if the queue grows
                                // past 2 MiB, the check throws and the recording is abandoned.
                                if (muxerStarted) write(item) else { pending += item; pendingBytes += item.bytes.size; check(pendingBytes <= 2 * 1024 * 1024) }
                            }
                            // This is set from every output buffer, including skipped ones, so it
                            // reflects the latest buffer of the lane.
                            eos[lane] = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0; encoder.releaseOutputBuffer(index, false)
                        }
                    }
                }
            }
            // Video is not clocked by frame count: nextVideo is set to now + frame, so a late
            // frame pushes every later frame back.
            report(RecordingUi(active = true, startedAt = System.currentTimeMillis())); ready.complete(Unit); val frame = 66_667L; val chunk = 20_000L; var nextVideo = 0L; var nextAudio = 0L
            // The recording ends on its own after one hour, which is 3_600_000_000 µs.
            while (!stopped.get() && elapsedUs() < 60 * 60 * 1_000_000L) {
                val now = elapsedUs()
                if (now >= nextVideo) {
                    val input = videoEncoder.dequeueInputBuffer(0)
                    if (input >= 0) {
                        val bytes = video.frame(colorFmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                        videoEncoder.getInputBuffer(input)!!.apply { clear(); put(bytes) }
                        videoEncoder.queueInputBuffer(input, 0, bytes.size, now, 0); nextVideo = now + frame
                    }
                }
                // Audio is encoded in 20 ms chunks, lagging 100 ms behind the clock
                while (nextAudio + chunk <= now - 100_000 && audioEncoder.dequeueInputBuffer(0).let { input -> if (input >= 0) {
                    // This turns the chunk start into a sample index, so 100_000 µs becomes 48000
                    // × 0.1 = 4800. For example, at now = 250_000 the loop queues the chunks
                    // starting at 0 through 120_000, seven in all.
                    val samples = audio.read(nextAudio * 48000 / 1_000_000, 960)
                    audioEncoder.getInputBuffer(input)!!.apply { clear(); put(samples) }
                    // The loop body is empty; the condition queues one chunk per pass and stops
                    // when no input buffer is free.
                    audioEncoder.queueInputBuffer(input, 0, samples.size, nextAudio, 0); nextAudio += chunk; true } else false }) Unit
                // Both lanes are drained on every pass so the encoders' output buffers do not fill
                // up and block input.
                drain(0); drain(1); Thread.sleep(8)
            }
            // After stop, the audio left up to endAt is encoded without the 100 ms lag, but for no
            // more than 1 s.
            stopped.set(true); report(RecordingUi(saving = true)); val endAt = elapsedUs(); val endDeadline = System.nanoTime() + 1_000_000_000L
            while (nextAudio + chunk <= endAt && System.nanoTime() < endDeadline) {
                val input = audioEncoder.dequeueInputBuffer(1000)
                if (input >= 0) {
                    val samples = audio.read(nextAudio * 48000 / 1_000_000, 960)
                    audioEncoder.getInputBuffer(input)!!.apply { clear(); put(samples) }
                    audioEncoder.queueInputBuffer(input, 0, samples.size, nextAudio, 0); nextAudio += chunk
                }
                drain(0); drain(1)
            }
            // Each lane gets one empty end-of-stream input once a buffer is free, and draining
            // goes on until both lanes report it or 5 s pass.
            val deadline = System.nanoTime() + 5_000_000_000L; loop@ while (eos.any { !it } && System.nanoTime() < deadline) {
                for (lane in encoders.indices) {
                    val encoder = encoders[lane]
                    // The audio end-of-stream uses nextAudio so its timestamp follows the last
                    // queued chunk.
                    if (!eosSent[lane]) encoder.dequeueInputBuffer(0).takeIf { it >= 0 }?.let { encoder.queueInputBuffer(it, 0, 0, if (lane == 0) elapsedUs() else nextAudio, MediaCodec.BUFFER_FLAG_END_OF_STREAM); eosSent[lane] = true }
                    drain(lane)
                }
                Thread.sleep(5)
            }
            // If either lane missed end-of-stream, the check sends control to the outer catch,
            // which deletes the file. Clearing muxer first means that catch will not release it a
            // second time.
            check(muxerStarted && eos.all { it }); mux.stop(); cleanup(videoEncoder, audioEncoder, muxer?.also { muxer = null })
            try {
                // The renamed file is deleted only after publish succeeds; if publish throws, it
                // stays in the app directory and the user is told so.
                val protected = File(file.parent, "${file.nameWithoutExtension}.ready.mp4")
                check(file.renameTo(protected))
                publish(protected); report(RecordingUi(notice = uiText(R.string.copy_73531e1b4db2, "Запись сохранена в галерею · shumIM")))
                protected.delete()
            } catch (e: Exception) {
                report(RecordingUi(notice = uiText(R.string.copy_d1577585ae0b, "Запись сохранена в приложении, но галерея недоступна. Повтори сохранение в истории звонков")))
            }
        } catch (error: Exception) {
            // Only a failure during setup reaches start(); a later failure only reports a notice,
            // while the call goes on.
            if (!ready.isCompleted) ready.completeExceptionally(error)
            report(RecordingUi(notice = uiText(R.string.copy_acc57465ff28, "Не удалось записать разговор. Сам звонок продолжается"))); cleanup(videoEncoder, audioEncoder, muxer); output?.delete()
        } catch (error: Throwable) {
            // Other throwables get the same cleanup and deletion, and are then rethrown.
            cleanup(videoEncoder, audioEncoder, muxer); output?.delete(); throw error
        } finally {
            ended.complete(Unit)
        }
    }
}

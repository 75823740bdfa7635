/*
 * Applies a five-band peaking equaliser to interleaved 16-bit little-endian PCM. configure must
 * run first: it sizes the per-channel filter state, derives the smoothing factor and installs the
 * curve at once. Later update calls only set new target coefficients and a headroom gain, and
 * process ramps toward them frame by frame. process runs each frame through the biquad cascade,
 * and goes back to a plain copy once a flat curve has settled. reset returns the object to its
 * unconfigured state.
 */
package com.welrilio.messenger.media

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

class MusicEqualizerDsp {
    private var sampleRate = 0
    private var channels = 0
    private var curve: MusicEqCurve? = null
    // Five biquad sections, each stored as b0, b1, b2, a1, a2.
    private val coefficients = DoubleArray(25)
    /**
     * Coefficients that process ramps toward, in the same layout as coefficients.
     */
    private val target = DoubleArray(25)
    /**
     * Filter state per band and channel, indexed band * channels + channel.
     */
    private var z1 = DoubleArray(0)
    private var z2 = DoubleArray(0)
    /**
     * Linear gain applied to each sample before filtering; targetGain is the value it ramps
     * toward.
     */
    private var gain = 1.0
    private var targetGain = 1.0
    private var smoothing = 1.0
    /**
     * Frames left in the current ramp; zero means the coefficients already equal the target.
     */
    private var settling = 0
    /**
     * When true, process copies input to output unchanged.
     */
    private var bypass = true

    fun configure(rate: Int, channelCount: Int, settings: MusicEqCurve) {
        require(rate > 0 && channelCount in 1..8)
        sampleRate = rate
        channels = channelCount
        z1 = DoubleArray(channelCount * 5)
        z2 = DoubleArray(channelCount * 5)
        // One-pole smoothing with a 25 ms time constant.
        smoothing = 1.0 - exp(-1.0 / (rate * 0.025))
        // Clearing curve makes update recompute even when settings equal the previous curve.
        curve = null
        update(settings)
        // Installs the new filter and gain at once instead of ramping, and cancels the ramp that
        // update just scheduled.
        target.copyInto(coefficients)
        gain = targetGain
        settling = 0
        // update always clears bypass, so it is set again here from the curve: a flat curve starts
        // as a plain copy.
        bypass = settings.flat
    }

    fun update(settings: MusicEqCurve) {
        // Skipped when the settings are equal to the current curve, or before configure has set a
        // sample rate.
        if (curve == settings || sampleRate == 0) return
        curve = settings
        for (band in 0 until 5) {
            // Half the band level is used as the gain in dB; a disabled curve gives 0 dB, so every
            // band becomes unity.
            val gain = if (settings.enabled) settings.levels[band] / 2.0 else 0.0
            val frequency = MusicEqSettings.frequencies[band].toDouble()
            val offset = band * 5
            // Unity pass-through for neutral bands or bands too close to Nyquist.
            if (gain == 0.0 || frequency >= sampleRate * 0.49) {
                target[offset] = 1.0
                for (i in 1 until 5) target[offset + i] = 0.0
                continue
            }
            // Peaking EQ biquad, normalised by a0.
            val amplitude = 10.0.pow(gain / 40.0)
            val omega = 2.0 * PI * frequency / sampleRate
            val alpha = sin(omega) / (2.0 * 0.7)
            val a0 = 1.0 + alpha / amplitude
            target[offset] = (1.0 + alpha * amplitude) / a0
            target[offset + 1] = -2.0 * cos(omega) / a0
            target[offset + 2] = (1.0 - alpha * amplitude) / a0
            // In this form a1 equals b1; both are -2cos(omega)/a0.
            target[offset + 3] = target[offset + 1]
            target[offset + 4] = (1.0 - alpha / amplitude) / a0
        }
        // Find the peak boost of the whole curve to derive a headroom gain that prevents clipping.
        var maximum = 0.0
        if (!settings.flat) {
            val top = sampleRate * 0.49
            // Samples 257 log-spaced points from 10 Hz up to 0.49 × rate, then checks each band
            // centre below that limit, so a peak at a centre is not missed between grid points.
            for (step in 0..256) {
                val frequency = (top / 10.0).pow(step / 256.0) * 10.0
                maximum = max(maximum, response(target, frequency, sampleRate))
            }
            for (frequency in MusicEqSettings.frequencies) if (frequency.toDouble() < sampleRate * 0.49) maximum = max(maximum, response(target, frequency.toDouble(), sampleRate))
        }
        // Headroom is the peak boost plus 0.5 dB: a 6 dB peak gives 10^(-6.5/20) ≈ 0.473. A peak
        // of 0.01 dB or less, which includes a curve with only cuts, keeps unity gain.
        targetGain = if (maximum > 0.01) 10.0.pow(-(maximum + 0.5) / 20.0) else 1.0
        // The ramp lasts 0.35 s of frames (16800 at 48 kHz, about 14 time constants), after which
        // process snaps to the target.
        settling = (sampleRate * 0.35).toInt().coerceAtLeast(1)
        bypass = false
    }

    fun process(input: ByteBuffer, output: ByteBuffer) {
        if (!input.hasRemaining()) return
        // In bypass, or before configure, the bytes are copied unchanged.
        if (bypass || channels == 0) {
            output.put(input)
            return
        }
        input.order(ByteOrder.LITTLE_ENDIAN)
        output.order(ByteOrder.LITTLE_ENDIAN)
        // Processes one whole frame at a time; a trailing partial frame is copied unchanged after
        // the loop.
        while (input.remaining() >= channels * 2) {
            if (settling > 0) {
                // On each frame, every coefficient and the gain move a smoothing fraction of the
                // way to their targets.
                for (i in coefficients.indices) coefficients[i] += (target[i] - coefficients[i]) * smoothing
                gain += (targetGain - gain) * smoothing
                settling -= 1
                if (settling == 0) {
                    target.copyInto(coefficients)
                    gain = targetGain
                    // Once a flat curve has settled, the filter state is cleared and the rest of
                    // this buffer is copied, so later buffers take the bypass path.
                    if (curve?.flat == true) {
                        z1.fill(0.0)
                        z2.fill(0.0)
                        bypass = true
                        output.put(input)
                        return
                    }
                }
            }
            for (channel in 0 until channels) {
                // Samples are scaled to -1..1 before the gain. The output is scaled back, rounded
                // and clamped to the 16-bit range.
                var sample = input.short / 32768.0 * gain
                // Cascade of transposed direct form II biquads.
                for (band in 0 until 5) {
                    val coefficient = band * 5
                    val state = band * channels + channel
                    val filtered = coefficients[coefficient] * sample + z1[state]
                    z1[state] = coefficients[coefficient + 1] * sample - coefficients[coefficient + 3] * filtered + z2[state]
                    z2[state] = coefficients[coefficient + 2] * sample - coefficients[coefficient + 4] * filtered
                    sample = filtered
                }
                output.putShort((sample * 32768.0).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
            }
        }
        output.put(input)
    }

    fun reset() {
        sampleRate = 0
        channels = 0
        curve = null
        bypass = true
        settling = 0
        z1.fill(0.0)
        z2.fill(0.0)
        // The state arrays become empty, so configure must run again before any filtering.
        z1 = DoubleArray(0)
        z2 = DoubleArray(0)
        coefficients.fill(0.0)
        target.fill(0.0)
        gain = 1.0
        targetGain = 1.0
    }

    // Magnitude response in dB of the cascaded filter at the given frequency.
    private fun response(filter: DoubleArray, frequency: Double, rate: Int): Double {
        val omega = 2.0 * PI * frequency / rate
        val cosine1 = cos(omega)
        val cosine2 = cos(2.0 * omega)
        val sine1 = sin(omega)
        val sine2 = sin(2.0 * omega)
        var result = 1.0
        for (band in 0 until 5) {
            val offset = band * 5
            // Takes each biquad's squared magnitude at e^(j·omega) as numerator power over
            // denominator power and multiplies them; the sign of the imaginary parts does not
            // change the magnitude.
            val numeratorReal = filter[offset] + filter[offset + 1] * cosine1 + filter[offset + 2] * cosine2
            val numeratorImaginary = filter[offset + 1] * sine1 + filter[offset + 2] * sine2
            val denominatorReal = 1.0 + filter[offset + 3] * cosine1 + filter[offset + 4] * cosine2
            val denominatorImaginary = filter[offset + 3] * sine1 + filter[offset + 4] * sine2
            result *= (numeratorReal * numeratorReal + numeratorImaginary * numeratorImaginary) /
                (denominatorReal * denominatorReal + denominatorImaginary * denominatorImaginary).coerceAtLeast(1e-24)
        }
        // 10·log10 of a power ratio gives dB; the floors prevent division by zero and the log of
        // zero.
        return 10.0 * log10(result.coerceAtLeast(1e-24))
    }
}

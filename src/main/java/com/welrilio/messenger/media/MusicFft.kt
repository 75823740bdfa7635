/*
 * Turns a block of samples into 24 band levels in 0..1 for display. analyze windows the input,
 * runs an in-place radix-2 FFT on buffers reused across calls, then takes the peak bin power in
 * each logarithmic band and maps it to a scaled decibel level.
 */
package com.welrilio.messenger.media

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class MusicFft(private val size: Int = 1024) {
    private val real = DoubleArray(size)
    private val imaginary = DoubleArray(size)
    // Hann window.
    private val window = DoubleArray(size) { 0.5 - 0.5 * cos(2.0 * PI * it / (size - 1)) }

    fun analyze(samples: FloatArray, sampleRate: Int): FloatArray {
        // The sample count must equal the FFT size, which must be a power of two.
        require(samples.size == size && sampleRate > 0 && Integer.bitCount(size) == 1)
        for (index in 0 until size) {
            real[index] = samples[index] * window[index]
            imaginary[index] = 0.0
        }
        // Bit-reversal permutation; the imaginary part is still all zero.
        var target = 0
        // target steps through the indices in bit-reversed order by adding one from the top bit
        // down; each pair is swapped once, when index < target.
        for (index in 1 until size) {
            var bit = size shr 1
            while ((target and bit) != 0) {
                target = target xor bit
                bit = bit shr 1
            }
            target = target xor bit
            if (index < target) real[index].also { real[index] = real[target]; real[target] = it }
        }
        // Iterative radix-2 Cooley-Tukey butterflies.
        var length = 2
        while (length <= size) {
            val phase = -2.0 * PI / length
            val waveCos = cos(phase)
            val waveSin = sin(phase)
            var base = 0
            while (base < size) {
                var angleCos = 1.0
                var angleSin = 0.0
                // The twiddle factor advances by complex multiplication with waveCos and waveSin
                // instead of a cos and sin call per butterfly.
                for (offset in 0 until length / 2) {
                    val even = base + offset
                    val odd = even + length / 2
                    val oddReal = real[odd] * angleCos - imaginary[odd] * angleSin
                    val oddImaginary = real[odd] * angleSin + imaginary[odd] * angleCos
                    real[odd] = real[even] - oddReal
                    imaginary[odd] = imaginary[even] - oddImaginary
                    real[even] += oddReal
                    imaginary[even] += oddImaginary
                    val nextCos = angleCos * waveCos - angleSin * waveSin
                    angleSin = angleCos * waveSin + angleSin * waveCos
                    angleCos = nextCos
                }
                base += length
            }
            length *= 2
        }
        // 24 logarithmically spaced bands from 45 Hz up, each mapped from -64..0 dBFS to 0..1.
        val top = min(16000.0, sampleRate / 2.0)
        return FloatArray(24) { band ->
            val minimum = 45.0 * (top / 45.0).pow(band / 24.0)
            val maximum = 45.0 * (top / 45.0).pow((band + 1) / 24.0)
            // Band edges map to bins as frequency × size / rate, kept within 1..size/2. At 48 kHz
            // with 1024 points, band 0 spans 45–57.5 Hz and reads only bin 1.
            val start = (minimum * size / sampleRate).toInt().coerceIn(1, size / 2 - 1)
            val end = ceil(maximum * size / sampleRate).toInt().coerceIn(start + 1, size / 2)
            var power = 0.0
            for (index in start until end) power = max(power, real[index] * real[index] + imaginary[index] * imaginary[index])
            // A full-scale sine through a Hann window peaks near size/4 in magnitude, so × 4 /
            // size puts it near 0 dBFS. The 1e-6 floor is -120 dB, and -32 dBFS maps to 0.5.
            val dbfs = 20.0 * log10(max(sqrt(power) * 4.0 / size, 1e-6))
            ((dbfs + 64.0) / 64.0).toFloat().coerceIn(0f, 1f)
        }
    }
}

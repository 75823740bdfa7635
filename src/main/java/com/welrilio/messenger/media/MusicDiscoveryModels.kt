/*
 * Normalizes names for comparison: NFKC, lowercase, ё folded to е, other symbol runs turned into
 * single spaces, trimmed; " AC/DC! " becomes "ac dc".
 */
package com.welrilio.messenger.media

import java.text.Normalizer
import java.util.Locale

internal fun musicDiscoveryWords(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFKC)
        .lowercase(Locale.ROOT)
        .replace('ё', 'е')
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()

package com.welrilio.messenger.nearby

/**
 * A proof from seal is checked against the same binding bytes.
 */
interface NearbyRelayCrypto {
    /** Запечатать байты привязки в строку-доказательство. */
    fun seal(binding: ByteArray): String
    /** Проверить доказательство для байтов привязки. */
    fun verify(binding: ByteArray, proof: String)
    /** Проверить текущее состояние. */
    fun checkCurrent()
}

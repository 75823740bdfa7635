/*
 * Thin facade over one shared TransferLog; signal turns vararg field pairs into a map, where a
 * later duplicate name wins.
 */
package com.welrilio.messenger.network

internal object TransferDiagnostics {
    val log = TransferLog()

    fun begin(method: String, path: String): TransferLog.Request =
        log.begin(method, path)

    fun signal(name: String, vararg fields: Pair<String, Long>) {
        log.signal(name, fields.toMap())
    }
}

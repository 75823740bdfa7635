/*
 * Steps of a history transfer, attached to failures by historyPhase.
 */
package com.welrilio.messenger.network

enum class BrowserHistoryPhase {
    REVIEW,
    PREPARE,
    UPLOAD
}

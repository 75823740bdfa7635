/*
 * Selects how UzelMark animates; STILL and OFFLINE are drawn as fixed poses.
 */
package com.welrilio.messenger.ui

enum class UzelMarkMotion {
    STILL,
    BREATHING,
    CONNECTING,
    OFFLINE,
    ALERT,
}

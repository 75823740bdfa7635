/*
 * Holds one parsed update: app, channel, version, APK address, SHA-256 digest, size and notes.
 */
package com.welrilio.messenger.updates

data class UpdateManifest(
    val applicationId: String,
    val channel: String,
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val size: Long,
    val notes: String,
)

package com.welrilio.messenger.network

import java.util.Properties

/**
 * The server this build talks to. fromBuild() reads build-settings.properties (filled in by the
 * build); a system property messenger.<key> overrides each key at run time.
 */
data class NetworkConfig(
    val serverUrl: String,
    val apiToken: String = "",
    /** The daily advice feed (advice.DailyAdvice): the address of today's entry. */
    val adviceUrl: String = "",
) {
    val isEnabled: Boolean get() = serverUrl.isNotBlank()
    val encryptionServerId: String get() = encryptionServerIdentity(serverUrl, "com.welrilio.messenger.acceptance")
    // The general chat every device shares.
    val conversationId: String get() = "11111111-1111-4111-8111-111111111111"

    companion object {
        fun fromBuild(): NetworkConfig {
            val build = Properties()
            NetworkConfig::class.java.getResourceAsStream("build-settings.properties")?.use(build::load)
            fun setting(key: String) = (System.getProperty("messenger.$key") ?: build.getProperty(key)).orEmpty().trim()
            return NetworkConfig(setting("serverUrl"), setting("apiToken"), setting("adviceUrl"))
        }
    }
}

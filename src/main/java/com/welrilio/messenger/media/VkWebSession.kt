/*
 * Holds a web login session (user id, user agent and cookie strings keyed by host) and converts it
 * to and from JSON. parse rebuilds a session from encode's output and returns null on any
 * exception or when valid() rejects the result. valid() in turn requires musicDomain() to find a
 * host with login cookies.
 */
package com.welrilio.messenger.media

import org.json.JSONObject

data class VkWebSession(
    val userId: Long,
    val userAgent: String,
    val cookies: Map<String, String>,
) {
    /**
     * Agent and cookie values must be printable ASCII (codes 32 to 126), so an agent containing a
     * tab fails; between one and four cookie entries are allowed.
     */
    fun valid(): Boolean = userId in 1L..999_999_999_999_999L &&
        userAgent.length in 1..512 &&
        userAgent.all { it.code in 32..126 } &&
        cookies.size in 1..4 &&
        cookies.all { (domain, value) -> domain in MUSIC_HOSTS && value.length in 1..32_768 &&
            value.all { it.code in 32..126 } } && musicDomain() != null

    // First host for which every cookie entry is present and carries a login cookie.
    fun musicDomain(): String? = listOf("", "")
        .firstOrNull { host -> listOf(host, "$host")
            .all { cookies[it]?.hasLoginCookie() == true } }

    fun encode(): String = JSONObject()
        .put("schema", 1).put("userId", userId).put("agent", userAgent)
        .put("cookies", JSONObject(cookies)).toString()

    companion object {
        val MUSIC_HOSTS = setOf("", "", "", "")

        private fun String.hasLoginCookie() = split(*charArrayOf()).any {
            it.trim().split(*charArrayOf(), limit = 2)
                .let { p -> p.size == 2 && p[0] in setOf("remixsid", "remixsid6") &&
                    p[1].isNotBlank() }
        }

        fun parse(value: String): VkWebSession? = runCatching {
            // Input is capped at 140,000 characters before JSON parsing, and a schema other than 1
            // throws, so parse returns null.
            require(value.length <= 140_000); val j = JSONObject(value); require(j.getInt("schema") == 1)
            VkWebSession(j.getLong("userId"), j.getString("agent"),
                j.getJSONObject("cookies").keys().asSequence().associateWith(j.getJSONObject("cookies")::getString))
        }.getOrNull()?.takeIf { it.valid() }
    }
}

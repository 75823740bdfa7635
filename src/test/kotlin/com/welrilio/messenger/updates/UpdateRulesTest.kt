/*
 * Feeds hand-built manifests to parseUpdate and checks which releases it offers, which APK address
 * it returns and which manifests make it throw. It also checks the Content-Range rule for resumed
 * downloads. manifest() starts from one valid release and overwrites only the keys a test names.
 * parse() fixes the origin, app, channel and installed version, so each case varies a single
 * field.
 */
package com.welrilio.messenger.updates

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The update manifest gate: only this app's channel, a newer version and a same-origin https APK pass. */
class UpdateRulesTest {
    private val origin = "https://updates.example/updates"
    private val app = "com.welrilio.messenger.acceptance"

    /**
     * The changes are put after the defaults, and JSONObject.put replaces an existing key, so each
     * pair overrides one default field.
     */
    private fun manifest(vararg changes: Pair<String, Any>) = JSONObject()
        .put("schema", 1).put("applicationId", app).put("channel", "friends")
        .put("versionCode", 100_600).put("versionName", "0.11.6").put("releaseNotes", "Новое")
        .put("apkUrl", "$origin/$app/friends-100600.apk").put("sha256", "ab".repeat(32)).put("size", 1_024)
        .apply { changes.forEach { (key, value) -> put(key, value) } }.toString()

    /**
     * The installed version is 100_566, below the manifest's default of 100_600.
     */
    private fun parse(raw: String) = parseUpdate(raw, origin, app, "friends", 100_566)

    @Test
    fun newerReleaseOfThisChannelIsOffered() {
        val update = requireNotNull(parse(manifest()))
        assertEquals(100_600L, update.versionCode)
        assertEquals("$origin/$app/friends-100600.apk", update.apkUrl)
        // A manifest with the same version is expected to give null rather than throw, so "not
        // newer" means no update, not an error.
        assertNull(parse(manifest("versionCode" to 100_566)))
    }

    @Test
    fun deviceAbiVariantIsPickedElseTheTopLevelArtifact() {
        val arm = JSONObject().put("apkUrl", "$origin/$app/friends-100600-arm64.apk").put("sha256", "cd".repeat(32)).put("size", 2_048)
        val raw = manifest("variants" to JSONObject().put("arm64-v8a", arm))
        // A device ABI with a matching "variants" entry gets that entry's URL, and an ABI with no
        // entry falls back to the top-level apkUrl.
        assertEquals(arm.getString("apkUrl"), parseUpdate(raw, origin, app, "friends", 100_566, listOf("arm64-v8a"))?.apkUrl)
        assertEquals("$origin/$app/friends-100600.apk", parseUpdate(raw, origin, app, "friends", 100_566, listOf("x86_64"))?.apkUrl)
    }

    @Test
    fun publicDownloadAddressPassesWhenTheBaseEndsWithASlash() {
        val base = "https://updates.friendchat.example/updates"
        val name = "friendchat-V2-ACCEPTANCE-1-abcdef0.apk"
        val download = "https://web.friendchat.example/download/android?file=$name"
        val raw = manifest("apkUrl" to "$base/$name", "downloadUrl" to download)
        // The base is passed with a trailing slash, and the expected result is the downloadUrl on
        // the other host, not the apkUrl under the base.
        assertEquals(download, parseUpdate(raw, "$base/", app, "friends", 100_566)?.apkUrl)
    }

    @Test
    fun foreignOrMalformedManifestsAreRejected() {
        // Each pair is applied alone to an otherwise valid manifest: foreign app, other channel,
        // uppercase hash, plain http, other host, 300 MiB size and schema 2. Every one of them
        // must throw.
        listOf(
            "applicationId" to "other.app", "channel" to "test", "sha256" to "AB".repeat(32),
            "apkUrl" to "http://updates.example/updates/a.apk", "apkUrl" to "https://elsewhere.example/a.apk",
            "size" to 300L * 1024 * 1024, "schema" to 2,
        ).forEach { change -> assertThrows(Exception::class.java) { parse(manifest(change)) } }
    }

    @Test
    fun resumedDownloadMustContinueWhereThePartEnds() {
        // The reply must start at the part's length, 100, and run to the last byte, 1023 of 1024,
        // so a reply starting at 0 is refused.
        assertTrue(validUpdateRange("bytes 100-1023/1024", 100, 1_024))
        assertEquals(false, validUpdateRange("bytes 0-1023/1024", 100, 1_024))
    }
}

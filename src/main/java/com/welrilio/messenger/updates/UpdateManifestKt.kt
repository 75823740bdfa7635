/*
 * Parses a JSON update manifest from an update origin and decides whether it offers a newer
 * version. parseUpdate picks an artifact, which is either an ABI variant or the top-level object.
 * It resolves that artifact's APK address through artifactUrl, then rejects any field outside
 * fixed limits. Every apkUrl must pass checkedUpdateUrl, which requires https and the origin's
 * host and port. A separate downloadUrl is accepted only when it equals the canonical mapping of
 * that checked address. validUpdateRange checks a Content-Range header for a resumed download.
 */
@file:JvmName("UpdateManifestKt")

package com.welrilio.messenger.updates

import java.net.URI
import org.json.JSONObject

/**
 * matches() needs the whole name to fit, so extra path segments or a query after the file name
 * fail.
 */
private val publishedApkName = Regex(
    """friendchat-V2-ACCEPTANCE-[1-9][0-9]*-[a-f0-9]{7}(-arm64|-x86_64)?[.]apk""",
)

private const val PUBLIC_UPDATE_BASE = "https://updates.friendchat.example/updates"

private const val PUBLIC_DOWNLOAD = "https://web.friendchat.example/download/android?file="

// Maps a published APK on the update origin to its public download address.
fun canonicalDownloadUrl(
    legacyUrl: String,
    origin: String,
): String? {
    // A trailing slash is tolerated on the origin but not inside the URL prefix.
    if (origin.trimEnd('/') != PUBLIC_UPDATE_BASE) {
        return null
    }
    if (!legacyUrl.startsWith("$PUBLIC_UPDATE_BASE/")) {
        return null
    }
    val name = legacyUrl.removePrefix("$PUBLIC_UPDATE_BASE/")
    if (!publishedApkName.matches(name)) {
        return null
    }
    return "$PUBLIC_DOWNLOAD$name"
}

// Accepts a public download address for a published APK, otherwise requires a same-origin URL.
fun checkedApkUrl(
    url: String,
    origin: String,
): String {
    // Without the prefix, removePrefix returns url unchanged, and the startsWith test then rejects
    // it.
    val name = url.removePrefix(PUBLIC_DOWNLOAD)
    if (origin.trimEnd('/') == PUBLIC_UPDATE_BASE &&
        url.startsWith(PUBLIC_DOWNLOAD) &&
        publishedApkName.matches(name)
    ) {
        return url
    }
    // Any other address must stay on the origin, and invalid ones throw rather than returning
    // null.
    return checkedUpdateUrl(url, origin)
}

private fun artifactUrl(
    artifact: JSONObject,
    origin: String,
): String {
    val legacy = checkedUpdateUrl(artifact.getString("apkUrl"), origin)
    if (!artifact.has("downloadUrl")) return legacy
    val download = artifact.getString("downloadUrl")
    // A null mapping can never equal a string, so any download address for a non-published name
    // makes require throw.
    require(download == canonicalDownloadUrl(legacy, origin))
    return checkedApkUrl(download, origin)
}

fun checkedUpdateUrl(
    url: String,
    origin: String,
): String {
    val target = URI(url)
    val base = URI(origin)
    require(target.scheme == "https" && !target.host.isNullOrBlank() && target.userInfo == null && target.fragment == null)
    require(target.host.equals(base.host, true) && target.port == base.port && base.scheme == "https")
    return target.toASCIIString()
}

const val MAX_MANIFEST_BYTES = 32 * 1024

@Suppress("ReturnCount")
fun parseUpdate(
    raw: String,
    origin: String,
    packageId: String,
    channel: String,
    installedVersion: Long,
    supportedAbis: List<String> = emptyList(),
): UpdateManifest? {
    // The limit counts UTF-8 bytes, not characters, capped at 32768.
    require(raw.toByteArray().size <= MAX_MANIFEST_BYTES)
    val document = JSONObject(raw)
    require(document.getInt("schema") == 1)
    val variants = document.optJSONObject("variants")
    // First supported ABI with its own variant entry, otherwise the top-level artifact.
    val artifact =
        supportedAbis.firstNotNullOfOrNull { abi ->
            if (abi in setOf("arm64-v8a", "x86_64")) variants?.optJSONObject(abi) else null
        } ?: document
    val manifest =
        UpdateManifest(
            applicationId = document.getString("applicationId"),
            channel = document.getString("channel"),
            versionCode = document.getLong("versionCode"),
            versionName = document.getString("versionName"),
            apkUrl = artifactUrl(artifact, origin),
            sha256 = artifact.getString("sha256"),
            size = artifact.getLong("size"),
            notes = document.optString("releaseNotes", ""),
        )
    // A missing field has already thrown JSONException above. Example: size 209715200 (200 MiB)
    // passes, while one byte more fails.
    require(
        manifest.applicationId == packageId &&
        manifest.channel == channel &&
        manifest.versionCode > 0L &&
        manifest.versionName.length in 1..100 &&
        Regex("[a-f0-9]{64}").matches(manifest.sha256) &&
        manifest.size in 1..200L * 1024L * 1024L &&
        manifest.notes.length <= 4_000,
    )
    // An equal or older version returns null, while an invalid manifest throws instead.
    return if (manifest.versionCode > installedVersion) manifest else null
}

/**
 * Example: offset 100 and total size 1000 need exactly "bytes 100-999/1000", and a null header
 * fails.
 */
fun validUpdateRange(
    header: String?,
    offset: Long,
    size: Long,
): Boolean = header == "bytes $offset-${size - 1}/$size"

const val MAX_APK_BYTES = 200L * 1024L * 1024L

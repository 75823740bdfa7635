/*
 * Turns share intents into checked content URIs or plain text; non-share intents yield null, and
 * rejected ones throw IncomingShareException naming a ShareFailure. incomingMediaShare merges URIs
 * from EXTRA_STREAM, clip data and the intent data, and allows at most ten. Each must be a content
 * URI that another app serves and this process may read, with any numeric user prefix first
 * stripped by sharedProviderAuthority. incomingTextShare takes one plain-text ACTION_SEND of up to
 * 4,000 characters.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Build
import android.os.Process

internal fun sharedProviderAuthority(value: String?) = when {
    value.isNullOrBlank() -> null
    else -> value.split('@').let {
        when (it.size) {
            1 -> it[0]
            2 -> it[1].takeIf { _ -> it[0].isNotEmpty() && it[0].all(Char::isDigit) && it[1].isNotBlank() }
            else -> null
        }
    }
}

internal fun incomingMediaShare(
    context: Context,
    intent: Intent,
    resolveProvider: (String) -> ProviderInfo? = {
        context.packageManager.resolveContentProvider(it, 0)
    }
): List<Uri>? {
    if (intent.action !in setOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) return null
    val direct = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
        if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        } else @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
    } else listOfNotNull(if (Build.VERSION.SDK_INT >= 33) {
        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    } else @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    val clipCount = intent.clipData?.itemCount ?: 0
    // Raw counts are checked before clip items are read; the merged, deduplicated list is checked
    // again below.
    if (clipCount > 10 || direct.size > 10) throw IncomingShareException(ShareFailure.TOO_MANY)
    val clip = (0 until clipCount).mapNotNull { intent.clipData?.getItemAt(it)?.uri }
    // Intent data is used only when neither stream extras nor clip items yield a URI; duplicates
    // across sources are collapsed.
    val uris = (direct + clip).ifEmpty { listOfNotNull(intent.data) }.distinct()
    if (uris.isEmpty()) throw IncomingShareException(ShareFailure.EMPTY)
    if (uris.size > 10) throw IncomingShareException(ShareFailure.TOO_MANY)
    // Every authority this package declares, split on ';', plus packageName.fileprovider, so that
    // content this app serves itself is rejected.
    val ownAuthorities = (context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.GET_PROVIDERS
    ).providers ?: emptyArray()).flatMap { provider ->
        provider.authority.orEmpty().split(';')
    } + "${context.packageName}.fileprovider"
    uris.forEach { uri ->
        val authority = sharedProviderAuthority(uri.authority)
        if (uri.scheme != "content" || authority == null) throw IncomingShareException(ShareFailure.UNSUPPORTED)
        val provider = resolveProvider(authority)
        // Content served by this app itself is never accepted as an incoming share
        if (ownAuthorities.any { it.equals(authority, ignoreCase = true) } ||
            provider?.applicationInfo?.uid == context.applicationInfo.uid ||
            context.checkUriPermission(
                uri,
                Process.myPid(),
                Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            ) != PackageManager.PERMISSION_GRANTED
        ) throw IncomingShareException(ShareFailure.NO_ACCESS)
    }
    return uris
}

internal fun incomingTextShare(intent: Intent): String? {
    if (intent.action != Intent.ACTION_SEND || intent.type?.substringBefore(';') != "text/plain") return null
    val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        ?: intent.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.text?.toString()
    if (text.isNullOrBlank()) throw IncomingShareException(ShareFailure.EMPTY)
    if (text.length > 4_000) throw IncomingShareException(ShareFailure.TEXT_TOO_LONG)
    return text
}

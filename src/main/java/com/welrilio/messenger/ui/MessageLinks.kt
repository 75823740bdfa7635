/*
 * Finds web URLs in a message's plain text and returns a copy of the annotated text with clickable
 * links over them, whose clicks call open.
 */
package com.welrilio.messenger.ui

import android.text.SpannableString
import android.text.style.URLSpan
import android.text.util.Linkify
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import androidx.core.text.util.LinkifyCompat

fun messageLinks(
    text: AnnotatedString,
    styles: TextLinkStyles,
    open: (String) -> Unit
): AnnotatedString {
    // Same characters as text, so span offsets index the annotated text directly.
    val plain = SpannableString(text.text)
    LinkifyCompat.addLinks(plain, Linkify.WEB_URLS)
    val result = AnnotatedString.Builder(text)
    plain.getSpans(0, plain.length, URLSpan::class.java).forEach { span ->
        val url = span.url
        // Only http or https URLs, in any letter case, become links.
        if (!url.startsWith("https://", ignoreCase = true) &&
            !url.startsWith("http://", ignoreCase = true)) return@forEach
        val start = plain.getSpanStart(span)
        val end = plain.getSpanEnd(span)
        // A URL overlapping inline content or a mention annotation stays unlinked.
        if (text.getStringAnnotations("androidx.compose.foundation.text.inlineContent", start, end).isNotEmpty() ||
            text.getStringAnnotations("shumim.mention", start, end).isNotEmpty()) return@forEach
        result.addLink(LinkAnnotation.Url(url, styles) { open(url) }, start, end)
    }
    return result.toAnnotatedString()
}

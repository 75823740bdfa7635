/*
 * Suspends until the loaded page reports its hostname and its window.vk id, which is empty when
 * absent, then resumes with the JavaScript result string.
 */
package com.welrilio.messenger.ui

import android.webkit.WebView

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun evaluateVkSession(
    web: WebView,
): String = suspendCancellableCoroutine { continuation ->
    web.evaluateJavascript(
        "(function(){return JSON.stringify({host:location.hostname,id:String(window.vk&&window.vk.id||'')});})()",
        JsResultCallback(continuation),
    )
}

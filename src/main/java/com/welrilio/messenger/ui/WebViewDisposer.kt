/*
 * Tears down a WebView when a Compose disposable effect is disposed: it first sets the shared
 * alive flag to false, then wipes the view's state, all cookies and all web storage.
 */
package com.welrilio.messenger.ui

import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import kotlin.jvm.internal.Ref

class WebViewDisposer(
    private val alive: Ref.BooleanRef,
    private val scope: DisposableEffectScope,
    private val cookies: CookieManager,
    private val web: WebView,
) : DisposableEffectResult {
    override fun dispose() {
        alive.element = false
        // Any failure while clearing or destroying the view is swallowed, so cookie and storage
        // clearing below still runs.
        runCatching {
            web.stopLoading()
            web.clearHistory()
            web.clearFormData()
            web.clearCache(true)
            web.destroy()
        }
        cookies.removeAllCookies(CookieFlushCallback(cookies))
        WebStorage.getInstance().deleteAllData()
    }
}

/*
 * Runs an embedded login page and keeps its navigation within URLs that allowedVkLoginUrl accepts,
 * while mirroring page state into Compose state holders shared with the UI. Navigation overrides
 * and onPageStarted reject disallowed URLs, and shouldInterceptRequest serves certificate-portal
 * requests an empty response. Load callbacks move pageLoading and pageReady, and every failure
 * path writes a localized pageError. The ready transitions need pageError to be null, so an error
 * raised earlier in the same load keeps the page from being shown as ready until the next allowed
 * onPageStarted clears it.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.allowedVkLoginUrl
import com.welrilio.messenger.media.isVkCertificatePortal

import java.io.ByteArrayInputStream

/**
 * Holds no state of its own: every field is a Compose state owned by the caller, so writes here
 * trigger recomposition wherever those states are read.
 */
class VkWebLoginWebViewClient(
    private val host: MutableState<String>,
    private val pageLoading: MutableState<Boolean>,
    private val pageReady: MutableState<Boolean>,
    private val pageError: MutableState<String?>,
    private val error: MutableState<String?>,
    private val rendererGone: MutableState<Boolean>,
    private val slow: MutableState<Boolean>,
    private val attempt: MutableIntState,
    private val progress: MutableIntState,
) : WebViewClient() {
    /**
     * Returns true to cancel a disallowed navigation. Only main-frame attempts set the user-facing
     * error, so blocked subframe navigations fail silently.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val url = request.url.toString()
        if (!allowedVkLoginUrl(url) && request.isForMainFrame) {
            error.value = if (isVkCertificatePortal(request.url.toString())) uiText(R.string.copy_7d57a0eb89f9, "Страница установки сертификата заблокирована. Вернись к поиску музыки.") else
                uiText(R.string.copy_aa921830b1ba, "Этот переход ведёт за пределы музыкального сервиса. Продолжи вход на этой странице")
        }
        return !allowedVkLoginUrl(url)
    }

    // Certificate-installation pages are answered with an empty 403 instead of being loaded.
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        val url = request.url.toString()
        return when {
            // This matches every request, including subresources, not just main-frame loads.
            isVkCertificatePortal(url) ->
                WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    403,
                    "Blocked certificate portal",
                    emptyMap(),
                    ByteArrayInputStream(ByteArray(0)),
                )
            else -> null
        }
    }

    override fun onPageStarted(
        view: WebView,
        url: String?,
        favicon: Bitmap?,
    ) {
        // Each allowed start resets the page flags and progress and bumps attempt, so attempt goes
        // from 2 to 3 on the next load, including loads after redirects.
        if (url != null && allowedVkLoginUrl(url)) {
            // Falls back to a fixed host when the parsed URL has none.
            host.value = Uri.parse(url).host ?: "vk.com"
            pageLoading.value = true
            pageReady.value = false
            pageError.value = null
            error.value = null
            slow.value = false
            progress.intValue = 0
            attempt.intValue += 1
        } else {
            // Setting pageError here also stops the later commit and finish callbacks from marking
            // the page ready.
            view.stopLoading()
            pageLoading.value = false
            pageReady.value = false
            pageError.value = uiText(R.string.copy_008b93b288df, "Эту страницу открыть нельзя. Вернись к поиску музыки.")
        }
    }

    override fun onPageCommitVisible(
        view: WebView,
        url: String?,
    ) {
        // Lets the page show as ready at first paint, before onPageFinished.
        if (url != null && allowedVkLoginUrl(url) && pageError.value == null) {
            pageReady.value = true
            pageLoading.value = false
        }
    }

    override fun onPageFinished(
        view: WebView,
        url: String?,
    ) {
        // Comparing with view.url skips finish events for a URL the view has already left, such as
        // an intermediate redirect.
        if (url != null && allowedVkLoginUrl(url) && url == view.url && pageError.value == null) {
            pageLoading.value = false
            pageReady.value = true
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        webError: WebResourceError,
    ) {
        // Errors on subresources are ignored and do not replace the page.
        if (request.isForMainFrame) {
            pageLoading.value = false
            pageReady.value = false
            pageError.value = uiText(R.string.copy_5b1440efb835, "Не удалось загрузить страницу. Проверь соединение и повтори загрузку.")
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        if (request.isForMainFrame) {
            pageLoading.value = false
            pageReady.value = false
            // The HTTP status code fills the {0} slot, so a 502 answer shows "ошибкой 502".
            pageError.value =
                uiText(
                    R.string.copy_c4b994d45632,
                    "Сайт ответил ошибкой {0}. Попробуй повторить загрузку позже.",
                    response.statusCode,
                )
        }
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError,
    ) {
        // The handler is always cancelled, so an invalid certificate is never accepted. The error
        // is reported only when it belongs to the page currently shown.
        handler.cancel()
        if (error.url != view.url) return
        pageLoading.value = false
        pageReady.value = false
        // A parse failure or missing host gives an empty string, which is then replaced by the
        // last known host.
        val failedHost = runCatching { Uri.parse(error.url).host }.getOrNull().orEmpty()
        val reason =
            when (error.primaryError) {
                SslError.SSL_NOTYETVALID, SslError.SSL_EXPIRED ->
                    uiText(R.string.copy_c1fbb8c2cf77,"Не совпадает срок действия сертификата. Проверь дату и время на телефоне.")
                SslError.SSL_IDMISMATCH ->
                    uiText(R.string.copy_b13bb8df0c10,"Сертификат выдан для другого адреса. Попробуй другую сеть.")
                SslError.SSL_UNTRUSTED ->
                    uiText(R.string.copy_a1feb3e3b7f5,"Телефон не доверяет сертификату этого сайта. Проверь дату и время или обнови Android System WebView.")
                SslError.SSL_DATE_INVALID ->
                    uiText(R.string.copy_c1fbb8c2cf77,"Не совпадает срок действия сертификата. Проверь дату и время на телефоне.")
                else -> uiText(R.string.copy_ec5e51469266,"Не удалось проверить сертификат сайта. Попробуй другую сеть или обнови Android System WebView.")
            }
        pageError.value =
            uiText(
                R.string.copy_8457e7611f6a,
                "Защищённое соединение с {0} не установлено. {1}",
                failedHost.ifBlank { host.value },
                reason,
            )
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        // Returning true tells WebView the crash is handled, so the app process survives.
        // rendererGone lets the UI drop this WebView, which cannot be reused.
        rendererGone.value = true
        pageLoading.value = false
        pageReady.value = false
        pageError.value = uiText(R.string.copy_21af767d1f4d, "Окно подключения закрылось. Открой его заново")
        return true
    }
}

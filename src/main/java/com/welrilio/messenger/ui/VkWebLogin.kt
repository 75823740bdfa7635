/*
 * Shows a near-full-screen dialog with a WebView where the user signs in on the vk.com audio page
 * and then confirms the connection. The composable keeps a set of Compose states. It shares them
 * with VkWebLoginWebViewClient and connectVkWebSession, and reads them to choose between the page,
 * a loading or error overlay, and the recovery buttons. Opening the dialog stops active playback
 * and clears all cookies before the first load. Closing it stops playback again and destroys the
 * WebView. The confirm button runs connectVkWebSession in the composition's coroutine scope, and
 * that function reports back through the shared error and checking states.
 */
package com.welrilio.messenger.ui

import android.graphics.Color as AndroidColor
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.VkMusicPlayback
import com.welrilio.messenger.media.VkWebMusicAccess
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun VkWebLoginDialog(onConnected: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so one VkWebMusicAccess instance lives across recompositions and is passed
    // to every connection check.
    val access = remember(context) { VkWebMusicAccess(context) }
    val scope = rememberCoroutineScope()
    // Each state is kept both as its MutableState object and as a delegated var. The var is read
    // and written here, and the object is handed to code outside this composable so that its
    // writes recompose the dialog.
    val checkingState = remember { mutableStateOf(false) }
    var checking by checkingState
    // Shown as the site name in the header until the web client writes a new value into this
    // state.
    val currentUrlState = remember { mutableStateOf("vk.com") }
    var currentUrl by currentUrlState
    // Starts as true because the DisposableEffect issues a load as soon as the cookies are
    // cleared.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val loadingPercentState = remember { mutableIntStateOf(0) }
    var loadingPercent by loadingPercentState
    val pageFinishedState = remember { mutableStateOf(false) }
    var pageFinished by pageFinishedState
    val pageErrorState = remember { mutableStateOf<String?>(null) }
    var pageError by pageErrorState
    // Only the three recovery buttons increment this counter. It keys the slow-page timer, so each
    // retry restarts the countdown even though loading stays true.
    val pageAttemptState = remember { mutableIntStateOf(0) }
    var pageAttempt by pageAttemptState
    val showAlternateLinkState = remember { mutableStateOf(false) }
    var showAlternateLink by showAlternateLinkState
    val confirmErrorState = remember { mutableStateOf<String?>(null) }
    var confirmError by confirmErrorState
    val navigatingState = remember { mutableStateOf(false) }
    var navigating by navigatingState
    // The WebView is built once per context and reused across recompositions. Its settings turn
    // off file and content access, mixed content, script-opened windows, multiple windows and
    // caching.
    val view = remember(context) {
        WebView(context).apply {
            setBackgroundColor(AndroidColor.WHITE)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // MIXED_CONTENT_NEVER_ALLOW blocks http resources on https pages.
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)
            settings.mediaPlaybackRequiresUserGesture = true
            // LOAD_NO_CACHE makes every load and reload fetch from the network.
            settings.cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
            // Third-party cookies are refused for this view only, while setAcceptCookie later
            // allows first-party cookies.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            // Touches are swallowed while the connection check is running
            setOnTouchListener { _, _ -> checking }
            // The client gets the state objects rather than their values, so anything it writes
            // reaches the dialog UI directly.
            webViewClient = VkWebLoginWebViewClient(
                error = confirmErrorState,
                pageLoading = loadingState,
                pageReady = pageFinishedState,
                pageError = pageErrorState,
                host = currentUrlState,
                slow = showAlternateLinkState,
                progress = loadingPercentState,
                attempt = pageAttemptState,
                rendererGone = navigatingState,
            )
            webChromeClient = object : WebChromeClient() {
                // Every page permission request, whatever resource it asks for, is denied.
                override fun onPermissionRequest(request: PermissionRequest) = request.deny()
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // Progress is clamped to 0..100, which keeps the bar fraction within 0f..1f.
                    // For example, 60 becomes 0.6f.
                    loadingPercent = newProgress.coerceIn(0, 100)
                }
            }
        }
    }
    // Marks the page as slow when it is still loading after 15 seconds
    LaunchedEffect(pageAttempt, loading) {
        // When loading is false, the effect ends without setting the flag. A change to either key
        // cancels a pending delay, so a page that finishes at 14 s never shows the slow hint.
        if (!loading) return@LaunchedEffect
        delay(15_000)
        // For example, a retry at 10 s bumps pageAttempt, the timer starts over, and the hint can
        // appear 15 s after the retry at the earliest.
        showAlternateLink = true
    }
    DisposableEffect(view) {
        // Stops any playback before the login page loads.
        VkMusicPlayback.stopActive()
        // Guards the asynchronous removeAllCookies callback, so that no load is started on a view
        // that was already destroyed because the dialog closed first.
        var liveSession = true
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // The audio page loads only after the cookie wipe finishes, so the page always starts
            // from an empty cookie store.
            removeAllCookies { if (liveSession) view.loadUrl("https://vk.com/audio") }
        }
        onDispose {
            liveSession = false
            VkMusicPlayback.stopActive()
            // Loading is stopped before destroy, and playback is stopped again, so nothing from
            // this page keeps running after the dialog closes.
            view.stopLoading()
            view.destroy()
        }
    }
    // usePlatformDefaultWidth = false lets the surface use 96% of the width and 94% of the height
    // instead of the default dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        NumberDesign {
            Surface(
                modifier = Modifier.fillMaxWidth(.96f).fillMaxHeight(.94f).testTag("vk-web-login"),
                shape = RoundedCornerShape(24.dp, 18.dp, 23.dp, 19.dp),
                color = numberPaper,
                contentColor = numberInk,
                border = BorderStroke(2.dp, numberInk),
            ) {
                Column(
                    Modifier.padding(12.dp).imePadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(uiText(R.string.copy_93808a0a7067, "Подключить музыку"), style = MaterialTheme.typography.titleLarge)
                    Text(uiText(R.string.copy_4537a2d8678f, "Сайт: {0}", currentUrl), style = MaterialTheme.typography.labelMedium)
                    Text(uiText(R.string.copy_a212d752910e, "Заверши вход на странице сервиса и нажми «Проверить подключение». Пароль вводится только на сайте сервиса."), style = MaterialTheme.typography.bodySmall)
                    // weight(1f) gives the page area all the height left between the header texts
                    // and the bottom buttons.
                    Box(Modifier.fillMaxWidth().weight(1f).padding(vertical = 8.dp).background(Color.White), contentAlignment = Alignment.TopStart) {
                        // While navigating is true, the WebView is taken out of the composition.
                        // The same state object is handed to the client as rendererGone.
                        if (!navigating) AndroidView({ view }, Modifier.fillMaxSize())
                        // Declared after the WebView in the Box, so this overlay is drawn on top
                        // of the page. It shows until the page finishes, and whenever a page error
                        // is set.
                        if (!pageFinished || pageError != null) Column(Modifier.fillMaxSize().background(numberPaper).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                            if (loading) {
                                // The lambda form reads loadingPercent during drawing, so progress
                                // updates redraw the bar without rebuilding this column.
                                LinearProgressIndicator(progress = { loadingPercent / 100f }, modifier = Modifier.fillMaxWidth())
                                Text(if (showAlternateLink) uiText(R.string.copy_a8c5344bc413, "Страница долго загружается. На медленной сети можно подождать или повторить загрузку.") else uiText(R.string.copy_e421fe0271bb, "Загружаем страницу… {0}%", loadingPercent))
                            }
                            pageError?.let { Text(it, modifier = Modifier.testTag("vk-web-page-error")) }
                            // The recovery buttons appear only after the 15 s slow flag or a page
                            // error, never during a normal fast load.
                            if (showAlternateLink || pageError != null) {
                                Spacer(Modifier.height(12.dp))
                                // Resets every per-load state to its starting values and bumps
                                // pageAttempt to restart the slow timer. It then reloads the page
                                // that is currently open.
                                ShumButton(uiText(R.string.copy_298e41327fee, "Повторить загрузку"), {
                                    pageError = null
                                    confirmError = null
                                    loading = true
                                    pageFinished = false
                                    showAlternateLink = false
                                    loadingPercent = 0
                                    pageAttempt++
                                    view.reload()
                                }, enabled = !navigating && !checking, secondary = true, testTag = "vk-web-retry")
                                Spacer(Modifier.height(8.dp))
                                // Unlike retry, this button cancels the current load and goes back
                                // to the audio page rather than reloading the current URL.
                                ShumButton(uiText(R.string.copy_bf5082f9fa57, "Попробовать другую страницу"), {
                                    pageError = null
                                    confirmError = null
                                    loading = true
                                    pageFinished = false
                                    showAlternateLink = false
                                    loadingPercent = 0
                                    pageAttempt++
                                    view.stopLoading()
                                    view.loadUrl("https://vk.com/audio")
                                }, enabled = !navigating && !checking, secondary = true, testTag = "vk-web-alternate")
                            }
                        }
                    }
                    confirmError?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.testTag("vk-web-login-error"),
                        )
                    }
                    // Appears only when a check failed on a page that loaded without error and no
                    // check is running. It offers a fresh start on the audio page with the same
                    // reset as the overlay button.
                    if (confirmError != null && pageFinished && pageError == null && !checking) {
                        ShumButton(uiText(R.string.copy_bf5082f9fa57, "Попробовать другую страницу"), {
                            pageError = null
                            confirmError = null
                            loading = true
                            pageFinished = false
                            showAlternateLink = false
                            loadingPercent = 0
                            pageAttempt++
                            view.stopLoading()
                            view.loadUrl("https://vk.com/audio")
                        }, enabled = !navigating, secondary = true, testTag = "vk-web-verification-alternate")
                        Spacer(Modifier.height(8.dp))
                    }
                    // The confirm button is enabled only when the page finished without error, the
                    // view is not navigating, and no check is in progress.
                    ShumButton(if (checking) uiText(R.string.copy_418f573cf8e6, "Проверяем музыку…") else uiText(R.string.copy_d6d828dc8806, "Проверить подключение"), {
                        // Set before launching so the button disables and touches are blocked at
                        // once. connectVkWebSession clears it when it ends.
                        checking = true
                        confirmError = null
                        // Runs in the composition scope, so leaving the dialog cancels the check.
                        // The state objects let the coroutine set confirmError and reset checking.
                        scope.launch { connectVkWebSession(view, access, onConnected, confirmErrorState, checkingState) }
                    }, icon = ProfileIcons.Music, enabled = !checking && !navigating && pageFinished && pageError == null, testTag = "vk-web-confirm")
                    Spacer(Modifier.height(8.dp))
                    // Closing only calls onClose. Playback stop and WebView teardown happen in the
                    // DisposableEffect when the dialog leaves the composition.
                    ShumButton(uiText(R.string.copy_a7a4033657e8, "Закрыть"), onClose, secondary = true)
                }
            }
        }
    }
}

/*
 * Checks a finished VK login inside a WebView and, when it holds, stores it as a music session.
 * The page origin is read once, a profile is obtained through evaluateVkSession within six
 * seconds, and its id and host are matched against that origin. Cookies for the bare and "m."
 * hosts go into a VkWebSession, which must pass a track search on the IO dispatcher before
 * access.save and onConnected run. Failures become text in error, and busy is reset on every
 * outcome.
 */
package com.welrilio.messenger.ui

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.VkMusicFailure
import com.welrilio.messenger.media.VkWebMusicAccess
import com.welrilio.messenger.media.VkWebSession
import com.welrilio.messenger.media.vkMusicPageOrigin
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.json.JSONTokener

internal suspend fun CoroutineScope.connectVkWebSession(
    web: WebView,
    access: VkWebMusicAccess,
    onConnected: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The origin is captured once so the later checks can catch a navigation that happened
        // while the script was running.
        val currentOrigin = vkMusicPageOrigin(web.url.orEmpty())
            ?: throw VkMusicFailure(uiText(R.string.copy_0e21da0e2651, "Сначала заверши вход на этой странице"))
        val json = withTimeout(6_000L) { evaluateVkSession(web) }
        // The result is a JSON-encoded string whose content is itself JSON, so it is decoded
        // twice.
        val profile = JSONTokener(json).nextValue() as? String
            ?: throw VkMusicFailure(uiText(R.string.copy_ee996369dfad, "Профиль пока не загрузился. Открой раздел музыки и повтори"))
        val payload = JSONObject(profile)
        // Allows 1 to 15 digits with no leading zero, so "0" and "0123" are rejected and the value
        // always fits in a Long.
        val id = payload.optString("id").takeIf { it.matches(Regex("[1-9][0-9]{0,14}")) }
            ?.toLongOrNull()
            ?: throw VkMusicFailure(uiText(R.string.copy_ee996369dfad, "Профиль пока не загрузился. Открой раздел музыки и повтори"))
        if (payload.optString("host") != currentOrigin)
            throw VkMusicFailure(uiText(R.string.copy_5f1fbeec17cd, "Страница изменилась. Повтори проверку после завершения входа"))
        if (vkMusicPageOrigin(web.url.orEmpty()) != currentOrigin)
            throw VkMusicFailure(uiText(R.string.copy_5f1fbeec17cd, "Страница изменилась. Повтори проверку после завершения входа"))
        // For example, "m.vk.com" gives base "vk.com", so cookies are read from both vk.com and
        // m.vk.com; hosts with null or blank cookies are dropped.
        val base = currentOrigin.removePrefix("m.")
        val cookies = listOf(base, "m.$base").mapNotNull { host ->
            CookieManager.getInstance().getCookie("https://$host/")?.takeIf(String::isNotBlank)?.let { host to it }
        }.toMap()
        val session = VkWebSession(id, web.settings.userAgentString, cookies)
        if (!session.valid())
            throw VkMusicFailure(uiText(R.string.copy_d8af93d92950, "Сначала заверши вход на этой странице"))
        // If the search throws, save and onConnected are skipped.
        withContext(Dispatchers.IO) { searchVkTracks(session) }
        // Prevents saving after the caller's scope has been cancelled.
        ensureActive()
        access.save(session)
        onConnected()
    } catch (timeout: TimeoutCancellationException) {
        error.value = uiText(R.string.copy_1acddf4c4202, "Страница долго отвечает. Дождись загрузки и повтори")
    } catch (cancelled: CancellationException) {
        // Other cancellations are rethrown so the coroutine still stops.
        throw cancelled
    } catch (handshake: SSLHandshakeException) {
        error.value = uiText(R.string.copy_ae5cd02fbef8, "Не удалось проверить защищённое соединение. Проверь дату, время и интернет на телефоне.")
    } catch (socketTimeout: SocketTimeoutException) {
        error.value = uiText(R.string.copy_70dbbca8d25c, "Музыка долго загружается. На медленной сети попробуй повторить позже.")
    } catch (exception: Exception) {
        error.value = (exception as? VkMusicFailure)?.message ?: uiText(R.string.copy_8cdd2cac46b8, "Не удалось подключить музыку")
    } finally {
        busy.value = false
    }
}

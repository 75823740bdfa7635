/*
 * Exchanges a one-time migration code for a device credential by posting JSON to the server on the
 * IO dispatcher. migrate checks the configuration and the normalized code, optionally sends a
 * proposed secret through the v2 endpoint, then parses the returned credential and confirms it
 * belongs to this device. Exceptions raised during the request reach callers as
 * TransportException, whose retryable flag says whether trying again can help.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DeviceMigrationClient(
    private val serverUrl: String,
    private val deviceId: String
) {
    suspend fun migrate(code: String, proposed: DeviceCredential? = null): DeviceCredential = withContext(Dispatchers.IO) {
        if (serverUrl.isBlank()) throw TransportException(uiText(R.string.copy_74e3a934a5ce, "Сеть не настроена"), retryable = false)
        val normalized = normalizeMigrationCode(code)
        // Length is checked after normalizing, so "abcd-efgh-ijkl" passes as 12 characters.
        if (normalized.length != MIGRATION_CODE_LENGTH) {
            throw TransportException(uiText(R.string.copy_ccf62cc50f7d, "Код переноса должен содержать 12 символов"), retryable = false)
        }
        // This check runs outside the try, so a proposed credential for another device throws a
        // plain IllegalStateException, not TransportException.
        if (proposed != null) check(proposed.deviceId == deviceId.lowercase())
        val body = JSONObject()
            .put("deviceId", deviceId)
            .put("code", normalized)
            .apply { proposed?.let { put("secret", it.secret) } }
            .toString()
        // Trailing slashes are trimmed, so "host/" and "host" both lead to
        // "host/v1/device-credentials/migrate", or to "v2" when a secret is proposed.
        val connection = (URL(serverUrl.trimEnd('/') + "/" + (if (proposed == null) "v1" else "v2") + "/device-credentials/migrate").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; instanceFollowRedirects = false; connectTimeout = 10_000; readTimeout = 20_000; doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        // I/O failures are reported as retryable; any other failure as an unverifiable response.
        try {
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body) }
            val statusCode = connection.responseCode
            // Error responses are read from errorStream, which can be null; orEmpty then yields an
            // empty body.
            val responseBody = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (statusCode !in 200..299) {
                // Only 408, 429 and 5xx are retryable: 503 is retried, while 400 and 404 are not.
                throw TransportException(when (statusCode) {
                    400 -> uiText(R.string.copy_8360519fd69a, "Код переноса неверен или уже истёк")
                    429 -> uiText(R.string.copy_cae8eebc20af, "Слишком много попыток. Попробуй позже")
                    else -> uiText(R.string.copy_35a699644379, "Сервер вернул ошибку {0}", statusCode)
                }, retryable = statusCode == 408 || statusCode == 429 || statusCode >= 500)
            }
            // A missing key or bad JSON throws JSONException, which the generic catch turns into a
            // non-retryable TransportException; the elvis branch covers create returning null.
            val credential = JSONObject(responseBody).getJSONObject("credential").let { DeviceCredential.create(it.getString("deviceId"), it.getString("secret")) }
                ?: throw TransportException(uiText(R.string.copy_9c88af0bc56e, "Сервер вернул некорректный доступ"), retryable = false)
            if (credential.deviceId != deviceId.lowercase()) throw TransportException(uiText(R.string.copy_b50efa2ab2a8, "Сервер вернул доступ другого устройства"), retryable = false)
            // Inside the try, a changed secret becomes a non-retryable TransportException through
            // the generic catch.
            if (proposed != null) check(credential.secret == proposed.secret)
            credential
        } catch (error: TransportException) { throw error } catch (error: IOException) {
            throw TransportException(uiText(R.string.copy_7f8942516a7e, "Сервер недоступен"), retryable = true, cause = error)
        } catch (error: Exception) { throw TransportException(uiText(R.string.copy_03e50b178282, "Не удалось проверить ответ сервера"), retryable = false, cause = error) } finally { connection.disconnect() }
    }

    companion object {
        /**
         * Length required after normalizeMigrationCode strips spaces and hyphens.
         */
        const val MIGRATION_CODE_LENGTH = 12
        /**
         * Spaces and hyphens are dropped, so " abcd-efgh ijkl " becomes "ABCDEFGHIJKL", 12
         * characters.
         */
        fun normalizeMigrationCode(code: String) = code.trim().uppercase().filterNot { it.isWhitespace() || it == '-' }
    }
}

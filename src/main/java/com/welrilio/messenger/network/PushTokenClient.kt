/*
 * Registers a device push token with the server as a JSON body in a PUT request, running on the IO
 * dispatcher. It returns false without any request when networking is disabled, the token is blank
 * or no authorization header is available. It returns true on a 2xx status and otherwise throws a
 * TransportException.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PushTokenClient(
    private val config: NetworkConfig,
    private val authorizationHeader: () -> String?,
) {
    suspend fun register(token: String): Boolean = withContext(Dispatchers.IO) {
        if (!config.isEnabled || token.isBlank()) return@withContext false
        // The header supplier is called on each registration, so the current value is sent.
        val authorization = authorizationHeader() ?: return@withContext false
        val connection = (URL("${config.serverUrl}/v1/devices/push-token").openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 10_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Authorization", authorization)
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        try {
            val body = JSONObject().apply { put("token", token) }.toString()
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body) }
            val status = connection.responseCode
            if (status !in 200..299) {
                val response = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // 408, 429 and any status of 500 or above are marked retryable, while 404, for
                // example, is not. The error body feeds the server error code.
                throw TransportException(
                    message = uiText(R.string.copy_500b49b64537, "Не удалось зарегистрировать уведомления"),
                    retryable = status == 408 || status == 429 || status >= 500,
                    authenticationRequired = authenticationRequiredForHttpStatus(status),
                    errorCode = parseServerErrorCode(response),
                )
            }
            true
        } catch (error: TransportException) {
            throw error
        } catch (error: IOException) {
            // Connection and stream failures become a retryable error.
            throw TransportException(uiText(R.string.copy_7f8942516a7e, "Сервер недоступен"), retryable = true, cause = error)
        } finally {
            // Runs on success and on every failure path.
            connection.disconnect()
        }
    }
}

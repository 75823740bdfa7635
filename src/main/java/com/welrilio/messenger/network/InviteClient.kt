/*
 * Wraps the server's invite and profile HTTP endpoints for this device. Each call runs on the IO
 * dispatcher and turns failures into TransportException. create, updateMood, updateName,
 * updateAvatar and revokeParticipant refuse when config.isEnabled is false, then go through
 * authorizedRequest, which attaches the authorization header and returns the raw response body.
 * redeem opens its own connection without an Authorization header. Most methods check that the
 * server echoes back what was sent.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.R
import com.welrilio.messenger.data.ProfileMood
import com.welrilio.messenger.data.parseProfileMood
import com.welrilio.messenger.i18n.uiText
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * deviceId is sent as-is in bodies and paths but compared in lowercase against server replies.
 * authorizationHeader is invoked once per authorized request, so the default picks up
 * config.apiToken as it stands at that moment.
 */
class InviteClient(
    private val config: NetworkConfig,
    private val deviceId: String,
    private val authorizationHeader: () -> String = { "Bearer ${config.apiToken}" }
) {

    // Returns the server's code and expiresAt strings unparsed. A missing field makes getString
    // throw JSONException, which is not wrapped in TransportException.
    suspend fun create(canInvite: Boolean): CreatedInvite = withContext(Dispatchers.IO) {
        if (!config.isEnabled) {
            throw TransportException(uiText(R.string.copy_74e3a934a5ce, "Сеть не настроена"), retryable = false)
        }
        val response = JSONObject(
            authorizedRequest(
                method = "POST",
                path = "/v1/invites",
                body = JSONObject().put("canInvite", canInvite).toString()
            )
        )
        CreatedInvite(
            code = response.getString("code"),
            expiresAt = response.getString("expiresAt")
        )
    }

    suspend fun redeem(
        code: String,
        displayName: String,
        avatarId: String,
        proposed: DeviceCredential? = null
    ): RedeemedInvite = withContext(Dispatchers.IO) {
        // A proposed credential must belong to this device.
        check(proposed == null || proposed.deviceId == deviceId.lowercase())
        // The code is trimmed and uppercased, so " ab12 " is sent as "AB12". The secret field is
        // added only when a credential is proposed.
        val body = JSONObject()
            .put("code", code.trim().uppercase())
            .put("displayName", displayName.trim())
            .put("avatarId", avatarId)
            .put("deviceId", deviceId)
            .apply { proposed?.let { put("secret", it.secret) } }
            .toString()
        // The v2 endpoint accepts a client-proposed secret.
        val connection = (URL("${config.serverUrl}/${if (proposed == null) "v1" else "v2"}/invites/redeem")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // With redirects off, a 3xx reply reaches the non-2xx branch below and fails as a
            // non-retryable TransportException.
            instanceFollowRedirects = false
            connectTimeout = 10_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        try {
            connection.outputStream.bufferedWriter().use { it.write(body) }
            val statusCode = connection.responseCode
            // On failure errorStream can be null. The safe calls plus orEmpty then yield "", which
            // participantActionErrorMessage receives instead of null.
            val responseBody = (if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (statusCode !in 200..299) {
                // Retryable only for 408, 429 or any status of 500 and above. For example, 404
                // gives false and 503 gives true.
                throw TransportException(
                    participantActionErrorMessage(responseBody)
                        ?: uiText(R.string.copy_878ab909887d, "Приглашение не принято"),
                    retryable = statusCode == 408 || statusCode == 429 || statusCode >= 500
                )
            }
            val response = JSONObject(responseBody)
            val rawCredential = response.getJSONObject("credential")
            // A null from DeviceCredential.create means the returned pair was not accepted, and
            // the redeem fails without retry.
            val credential = DeviceCredential.create(
                rawCredential.getString("deviceId"),
                rawCredential.getString("secret")
            ) ?: throw TransportException(
                uiText(R.string.copy_c70116a40499, "Сервер вернул некорректный доступ устройства"),
                retryable = false
            )
            val participant = response.getJSONObject("participant")
            // These check calls throw IllegalStateException, which neither catch below handles. It
            // propagates directly, after the finally block disconnects.
            check(credential.deviceId == deviceId.lowercase())
            check(participant.getString("deviceId") == deviceId.lowercase())
            // On the v2 path the server must keep the proposed secret unchanged.
            proposed?.let { check(credential.secret == it.secret) }
            RedeemedInvite(
                displayName = participant.getString("displayName"),
                avatarId = participant.getString("avatarId"),
                credential = credential
            )
        } catch (exception: TransportException) {
            // Rethrowing here keeps a TransportException raised above from being replaced by the
            // generic unreachable-server message in the IOException branch.
            throw exception
        } catch (exception: IOException) {
            throw TransportException(
                uiText(R.string.copy_7f8942516a7e, "Сервер недоступен"),
                retryable = true,
                cause = exception
            )
        } finally {
            // Runs on success and on every failure, so the connection is released before any
            // exception leaves the method.
            connection.disconnect()
        }
    }

    // A null moodId is sent as JSON null to clear the mood. The returned mood is the server's
    // parsed copy.
    suspend fun updateMood(moodId: String?): ProfileMood? = withContext(Dispatchers.IO) {
        if (!config.isEnabled) {
            throw TransportException(uiText(R.string.copy_74e3a934a5ce, "Сеть не настроена"), retryable = false)
        }
        val response = JSONObject(
            authorizedRequest(
                method = "PUT",
                path = "/v2/me/mood",
                body = JSONObject().put("moodId", moodId ?: JSONObject.NULL).toString()
            )
        )
        val parsedMood = parseProfileMood(response.optJSONObject("mood"))
        // The key must be present and its parsed id must equal moodId. If parsing yields null,
        // parsedMood?.id is null, which passes only when moodId was null too.
        if (!response.has("mood") || parsedMood?.id != moodId) {
            throw TransportException(uiText(R.string.copy_547eaad1ac83, "Сервер не подтвердил настроение"), retryable = false)
        }
        parsedMood
    }

    // Succeeds only if the server stores exactly the string sent. The name is not trimmed here, so
    // surrounding spaces must round-trip.
    suspend fun updateName(displayName: String) = withContext(Dispatchers.IO) {
        if (!config.isEnabled) {
            throw TransportException(uiText(R.string.copy_74e3a934a5ce, "Сеть не настроена"), retryable = false)
        }
        val response = JSONObject(
            authorizedRequest(
                method = "PUT",
                path = "/v1/participants/$deviceId/name",
                body = JSONObject().put("displayName", displayName).toString()
            )
        )
        val installed = response.getJSONObject("participant").getString("displayName")
        if (installed != displayName) {
            throw TransportException(uiText(R.string.copy_e7006808811a, "Сервер сохранил другое имя"), retryable = false)
        }
    }

    // Same confirmation rule as updateName, applied to the participant's avatarId.
    suspend fun updateAvatar(avatarId: String) = withContext(Dispatchers.IO) {
        if (!config.isEnabled) {
            throw TransportException(uiText(R.string.copy_74e3a934a5ce, "Сеть не настроена"), retryable = false)
        }
        val response = JSONObject(
            authorizedRequest(
                method = "PUT",
                path = "/v1/participants/$deviceId/avatar",
                body = JSONObject().put("avatarId", avatarId).toString()
            )
        )
        val installed = response.getJSONObject("participant").getString("avatarId")
        if (installed != avatarId) {
            throw TransportException(uiText(R.string.copy_11b072395046, "Сервер сохранил другой аватар"), retryable = false)
        }
    }

    // Returns the raw response body without parsing it. The "{}" body makes authorizedRequest send
    // a JSON payload and Content-Type, which it only does for a non-null body.
    suspend fun revokeParticipant(participantDeviceId: String): String = withContext(Dispatchers.IO) {
        if (!config.isEnabled) {
            throw TransportException(uiText(R.string.copy_74e3a934a5ce, "Сеть не настроена"), retryable = false)
        }
        authorizedRequest(
            method = "DELETE",
            path = "/v1/participants/$participantDeviceId",
            body = "{}"
        )
    }

    // The URL is plain concatenation, so path must begin with "/". A null body means no output
    // stream is opened and no Content-Type is set.
    private fun authorizedRequest(
        method: String,
        path: String,
        body: String?
    ): String {
        val payload = body?.toByteArray(Charsets.UTF_8)
        val connection = (URL("${config.serverUrl}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Authorization", authorizationHeader())
            setRequestProperty("Accept", "application/json")
            if (payload != null) {
                doOutput = true
                // The length is the UTF-8 byte count, not the character count. For example, a body
                // containing "é" is one byte longer than its string length, which is why the body
                // is encoded before measuring.
                setFixedLengthStreamingMode(payload.size)
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        return try {
            payload?.let { bytes -> connection.outputStream.use { it.write(bytes) } }
            val statusCode = connection.responseCode
            val responseBody = (if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader()?.use { it.readText() }.orEmpty()
            // The server's own error message is preferred. Otherwise a 401 gets the access
            // message, and any other status is shown with its number inserted.
            if (statusCode !in 200..299) {
                throw TransportException(
                    participantActionErrorMessage(responseBody)
                        ?: if (statusCode == 401) {
                            uiText(R.string.copy_1890b2892847, "Нет доступа к серверу")
                        } else {
                            uiText(R.string.copy_35a699644379, "Сервер вернул ошибку {0}", statusCode)
                        },
                    retryable = statusCode == 408 || statusCode == 429 || statusCode >= 500
                )
            }
            // The body may be "" when the stream was absent. Callers that wrap it in JSONObject
            // then get a JSONException.
            responseBody
        } catch (exception: TransportException) {
            throw exception
        } catch (exception: IOException) {
            throw TransportException(
                uiText(R.string.copy_7f8942516a7e, "Сервер недоступен"),
                retryable = true,
                cause = exception
            )
        } finally {
            connection.disconnect()
        }
    }
}

/*
 * Keeps one pending device credential in a store bound to server, device and kind, so the same
 * secret is reused across attempts. prepare() creates and saves it once, candidate() and clear()
 * read and drop it, and recover() asks the server which participant the credential belongs to.
 * Companion locks serialize preparation and identity-checked commits.
 */
package com.welrilio.messenger.network

import android.content.Context
import android.util.Base64
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.security.SecureRandom

class PendingEnrollment(
    context: Context,
    private val config: NetworkConfig,
    private val deviceId: String,
    kind: String
) {
    /**
     * Hashing the server URL without its trailing slash, the device id and the kind gives each
     * binding its own store name.
     */
    private val bindingPrefix = "${config.serverUrl.trimEnd('/')}|$deviceId|$kind"
    private val store = DeviceCredentialStore(
        context,
        "pending_enrollment_" + BrowserDeviceRoster.hash(bindingPrefix.toByteArray(Charsets.UTF_8))
    )

    fun prepare(): DeviceCredential {
        synchronized(lock) {
            // An existing credential is returned unchanged, so repeated calls reuse one secret.
            store.load(deviceId)?.let { return it }
            val secret = ByteArray(32).also(SecureRandom()::nextBytes)
            val pending = requireNotNull(
                DeviceCredential.create(
                    deviceId,
                    Base64.encodeToString(secret, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                )
            )
            secret.fill(0)
            store.save(pending)
            // Reloading confirms the save persisted before the credential is handed out.
            return check(store.load(deviceId)?.secret == pending.secret) { "Pending credential was not saved" }.let { pending }
        }
    }

    fun candidate(): DeviceCredential? = store.load(deviceId)
    fun clear() = store.clear()

    fun recover(credential: DeviceCredential? = candidate()): RedeemedInvite? {
        val pending = credential ?: return null
        val participant = JSONObject(
            HttpMessageTransport(config) { pending.authorizationHeader }
                .request("GET", "/v2/me", null)
        )
            .getJSONObject("participant")
        // Fails if the server reports another device for this credential.
        check(participant.getString("deviceId") == deviceId)
        return RedeemedInvite(
            participant.getString("displayName"),
            if (participant.isNull("avatarId")) "" else participant.getString("avatarId"),
            pending
        )
    }

    companion object {
        private val lock = Any()

        internal val commitLock = Any()

        val transactions = Mutex()

        /**
         * Runs action under commitLock only while identity still has expectedId and fails
         * otherwise, so a commit cannot interleave with an identity change.
         */
        internal fun <T> withCurrentIdentity(
            identity: DeviceIdentity,
            expectedId: String,
            action: () -> T
        ): T {
            synchronized(commitLock) {
                check(identity.id == expectedId) { uiText(R.string.copy_a196877b82f5,
                                "Вход уже отменён для этого устройства",) }
                return action()
            }
        }
    }
}

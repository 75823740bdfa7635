package com.welrilio.messenger.notifications

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.PushTokenClient
import com.welrilio.messenger.network.SyncDiagnostics
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Registers this device's push token with the server for the signed-in account, one registration
// per server, device, credential and token at a time.
internal object PushBootstrap {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val registrations = PushRegistrationCoordinator(scope)

    fun synchronize(context: Context) {
        if (!PushConfig.fromBuild().isEnabled) return
        val app = context.applicationContext
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> registerToken(app, token) }
    }

    fun registerToken(context: Context, token: String) {
        val app = context.applicationContext
        scope.launch {
            if (!ActivationStore(app).isActivated) return@launch
            val config = NetworkConfig.fromBuild()
            val deviceId = DeviceIdentity(app).id
            val authorization = DeviceCredentialStore(app).load(deviceId)?.authorizationHeader ?: return@launch
            try {
                registrations.register(PushRegistrationKey(config.serverUrl, deviceId, authorization, token)) {
                    PushTokenClient(config) { authorization }.register(token)
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                SyncDiagnostics.record(app, "push_token", error)
            }
        }
    }
}

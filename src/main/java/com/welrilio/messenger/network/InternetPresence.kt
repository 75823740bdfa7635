/*
 * Reports this app session's online state to the server under a random per-process session id.
 * `initialize` registers the foreground tracker and, when networking is enabled, follows
 * visibility: while visible it posts presence every 30 seconds, and on becoming hidden it posts
 * once. `update` is serialized by a mutex and computes liveness from activation, visibility and
 * the lock screen. It shares `announcedOwner` across calls so that an offline post only follows an
 * online one.
 */
package com.welrilio.messenger.network

import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import com.welrilio.messenger.ActivationStore
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object InternetPresence {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val serial = Mutex()
    private val session = UUID.randomUUID().toString()
    /**
     * Owner id last reported online, or null once an offline post succeeds or before any online
     * post.
     */
    private var announcedOwner: String? = null

    fun initialize(app: Application) {
        app.registerActivityLifecycleCallbacks(AppForeground)
        if (!NetworkConfig.fromBuild().isEnabled) return
        scope.launch {
            // collectLatest cancels the running 30-second loop when visibility flips, so hiding
            // the app stops the heartbeats and sends one update instead.
            AppForeground.visible.collectLatest {
                if (!it) {
                    update(app)
                    return@collectLatest
                }
                while (isActive) {
                    update(app)
                    delay(30_000)
                }
            }
        }
    }

    suspend fun update(context: Context): Unit = serial.withLock {
        val owner = DeviceIdentity(context).id
        val live = ActivationStore(context).isActivated &&
            AppForeground.visible.value &&
            !context.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked
        // Example: a hidden app with announcedOwner null sends nothing, so repeated offline
        // updates stay local. An owner that differs from the announced one is also skipped.
        if (!live && announcedOwner != owner) return@withLock
        try {
            authenticatedTransport(context, owner).request(
                "POST",
                "/v2/presence",
                JSONObject()
                    .put("sessionId", session)
                    .put("online", live)
                    .toString(),
            )
            // Set only after the request returns, so a failed offline post keeps the owner and a
            // later update retries it.
            announcedOwner = owner.takeIf { live }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }
}

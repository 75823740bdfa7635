/*
 * Runs one guarded internet pass of the sealed relay sync and reports whether it received
 * anything. A JSON record in the social cache, keyed by credential epoch, is claimed with a random
 * token and a ten-minute lease before the sync starts. After the sync, the same record is
 * overwritten with the saved checkpoint. The credential is opened with the checkpoint read during
 * the claim. Both cache accesses run inside the account guard and the owner's social identity.
 * Each pass ends by flushing nearby alerts and publishing sync progress.
 */
package com.welrilio.messenger.nearby.relay

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.NearbyInternetSync
import com.welrilio.messenger.nearby.NearbyWaitPolicy
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.SyncProgress
import com.welrilio.messenger.notifications.MessageAlerts
import com.welrilio.messenger.notifications.NotificationHelper
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Runs one sealed relay sync pass over the internet, guarded by a per-boot lease kept in the social cache. */
class SealedInternetSyncImpl @JvmOverloads constructor(
    private val context: Context,
    private val database: MessageDatabase,
    private val encryption: DirectEncryption,
    private val owner: String,
    private val server: String,
    request: (method: String, url: String, bearer: String?) -> String,
    private val config: NetworkConfig = NetworkConfig.fromBuild(),
) : NearbyInternetSync {
    /**
     * Any failure, including a failed check, turns into false so the caller sees a skipped pass.
     * Cancellation is rethrown so coroutine cancellation still propagates.
     */
    override fun run(): Boolean = try { runPass() } catch (error: CancellationException) { throw error } catch (_: Exception) { false }

    private fun runPass(): Boolean {
        // Yields to either sealed foreground service so two syncs never run at once.
        if (SealedEncounterService.running.value || SealedSyncService.running.value) return false
        // The configured server id must match both the encryption identity and the server URL
        // without its trailing slashes. Otherwise the check throws and run returns false.
        check(config.encryptionServerId == encryption.serverIdentity && config.encryptionServerId == server.trimEnd('/'))
        return NearbyAccountGuard.authenticated(context, owner) {}.use { guard ->
            val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
            // Without a boot count, an elapsed-realtime lease cannot be scoped to this boot, so
            // the pass is skipped.
            if (boot < 0) return@use false
            // A new credential epoch starts a fresh record, so old checkpoints and leases are
            // ignored.
            val stateKey = "sealed-sync-v2:${guard.credentialEpoch}"
            var checkpoint: SealedSyncWorker.Checkpoint? = null
            val token = UUID.randomUUID().toString()
            if (!guard.current { database.forSocialIdentity(owner) {
                if (!AndroidSealedCredentials.isPrepared(database, config)) return@forSocialIdentity false
                val now = SystemClock.elapsedRealtime()
                // A record from an earlier boot is discarded, because its elapsed-realtime values
                // restart at reboot. Unparsable JSON is also treated as absent.
                val old = database.socialValue(stateKey)?.let { runCatching { JSONObject(it) }.getOrNull() }
                    ?.takeIf { it.optInt("boot", -2) == boot }
                // Another pass holds the lease. For example, a lease of 5,600,000 against a now of
                // 5,000,000 skips this pass.
                if (old?.optLong("lease", 0) ?: 0L > now) return@forSocialIdentity false
                // A record missing any checkpoint field gives a null checkpoint, and the sync
                // starts without one. A null "last" is read back as a JSON null.
                checkpoint = old?.let { value -> runCatching { SealedSyncWorker.Checkpoint(if (value.isNull("last")) null else value.getLong("last"), value.getLong("next"), value.getInt("failures"), value.getString("cursor"), value.getInt("pages")) }.getOrNull() }
                // A next time in the future acts as a backoff, so nothing is claimed.
                if ((checkpoint?.next ?: 0L) > now) return@forSocialIdentity false
                // Keeps any existing checkpoint fields while stamping the boot, this pass's token
                // and a lease ten minutes ahead.
                database.putSocialValue(stateKey, (old ?: JSONObject())
                    .put("boot", boot).put("token", token).put("lease", now + 10 * 60_000L).toString())
                true
            } }) return@use false
            AndroidSealedCredentials.open(context, database, encryption, owner, config, cachedOnly = false, syncCheckpoint = checkpoint).use { credential ->
            val result = credential.sync.runOnce(true, helpingAllowed())
            val saved = credential.sync.checkpoint()
            guard.current { database.forSocialIdentity(owner) {
                // If the token differs, another pass has taken the record. The check then throws,
                // the checkpoint is not written, and run returns false.
                val value = JSONObject(requireNotNull(database.socialValue(stateKey)))
                check(value.getString("token") == token)
                database.putSocialValue(
                    stateKey,
                    JSONObject().put("boot", boot).put("lease", 0).put("last", saved.last ?: JSONObject.NULL)
                        .put("next", saved.next).put("failures", saved.failures).put("cursor", saved.cursor)
                        .put("pages", saved.pages).toString(),
                )
                NotificationHelper.createChannel(context)
                MessageAlerts.flushNearby(database, owner) { message ->
                    NotificationHelper.showNewMessage(
                        context,
                        message.conversationId,
                        senderDeviceId = message.senderDeviceId,
                        clientMessageId = message.clientId,
                    )
                }
            } }
            SyncProgress.publish()
            result.received > 0
        } }
    }

    private fun helpingAllowed(): Boolean {
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Scales the raw level to a percentage, for example 45 of 50 gives 90. Missing or invalid
        // extras pass null to the policy.
        val battery = if (level < 0 || scale <= 0) null else (100L * level / scale).toInt()
        return NearbyWaitPolicy.powerAllows(
            battery = battery,
            charging = (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0,
            powerSave = context.getSystemService(PowerManager::class.java)!!.isPowerSaveMode,
        )
    }
}

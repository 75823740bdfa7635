/*
 * Keeps a short persisted log of sync failures and builds a plain-text diagnostics report from it.
 * `record` appends failures to a JSON array in the private "sync-diagnostics" preferences.
 * `report` reads that same array back, then adds delivery and transfer history, current network
 * and power state, notification status and counts from the message database. If the network and
 * power probes or the direct-chat section fail, the report gets placeholder lines instead of
 * ending.
 */
package com.welrilio.messenger.network

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.notifications.BackgroundNotifications
import java.time.Instant
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object SyncDiagnostics {
    @Synchronized
    fun record(context: Context, stage: String, error: Exception) {
        runCatching {
            val prefs = context.getSharedPreferences("sync-diagnostics", Context.MODE_PRIVATE)
            val trace = encryptionFailureTrace(error)
            val items = JSONArray(prefs.getString("failures", "[]"))
            // `optJSONObject(-1)` on an empty array gives null, so the first record ever stored
            // skips the repeat check below.
            val last = items.optJSONObject(items.length() - 1)
            // Skip a repeat of the most recent failure from the same build.
            if (last?.optString("stage") == stage &&
                last.optString("trace") == trace &&
                last.optString("build") == "0.11.5.566-a6a8db6") return
            val kept = JSONArray()
            // Keeps at most the last seven stored entries, so with the new one the log holds
            // eight. For example, ten stored entries keep indices 3 to 9.
            for (index in maxOf(0, items.length() - 7) until items.length()) kept.put(items.getJSONObject(index))
            kept.put(
                JSONObject().put("stage", stage).put("time", System.currentTimeMillis())
                    .put("trace", trace).put("build", "0.11.5.566-a6a8db6")
            )
            // `apply()` writes the preferences asynchronously, so `record` returns without waiting
            // for disk.
            prefs.edit().putString("failures", kept.toString()).apply()
        }
    }

    fun report(context: Context): String = buildString {
        appendLine("shumIM 0.11.5.566-a6a8db6")
        appendLine("Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}")
        val prefs = context.getSharedPreferences("sync-diagnostics", Context.MODE_PRIVATE)
        // Entries are printed oldest first in stored order. Entries saved without a build field
        // print "unknown_older_record" instead.
        JSONArray(prefs.getString("failures", "[]")).let { items -> for (index in 0 until items.length()) {
            items.getJSONObject(index).let { item ->
                appendLine(
                    "${Instant.ofEpochMilli(item.getLong("time"))} ${item.getString("stage")} " +
                        "build=${item.optString("build", "unknown_older_record")}: ${item.getString("trace")}"
                )
            }
        } }
        DeliveryTiming.historyReport().forEach(::appendLine)
        TransferDiagnostics.log.report().forEach(::appendLine)
        appendLine("report-time: ${Instant.now()} zone=${TimeZone.getDefault().id} uptime_ms=${SystemClock.elapsedRealtime()}")
        // Any failure in this block, including a missing system service, adds one "network-now:
        // unavailable" line after whatever lines were already appended.
        runCatching {
            val network = context.getSystemService(ConnectivityManager::class.java)!!
            val active = network.activeNetwork
            val capabilities = active?.let(network::getNetworkCapabilities)
            // Every matching transport is joined with "+". A Wi-Fi link under a VPN gives
            // "wifi+vpn", while no active network, or only other transports, gives
            // "none_or_other".
            val types = listOf(
                NetworkCapabilities.TRANSPORT_WIFI to "wifi",
                NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
                NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
                NetworkCapabilities.TRANSPORT_VPN to "vpn"
            ).filter { (transport, _) -> capabilities?.hasTransport(transport) == true }
                .joinToString("+") { it.second }.ifEmpty { "none_or_other" }
            // Null when there is no active network, since `capabilities` is then null.
            val validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val metered = network.isActiveNetworkMetered
            val restriction = network.restrictBackgroundStatus
            appendLine("network-now: type=$types validated=$validated metered=$metered data_saver=$restriction")
            // OS-provided bandwidth estimates, not measured speeds.
            val download = capabilities?.linkDownstreamBandwidthKbps
            val upload = capabilities?.linkUpstreamBandwidthKbps
            appendLine("network-os-estimate-kbps: down=$download up=$upload; estimate_not_speed_test")
            val power = context.getSystemService(PowerManager::class.java)!!
            val activity = context.getSystemService(ActivityManager::class.java)!!
            // `isBackgroundRestricted` exists only from API 28, so older devices always report
            // false here.
            appendLine(
                "power-now: doze=${power.isDeviceIdleMode} save=${power.isPowerSaveMode} " +
                    "background_restricted=${if (Build.VERSION.SDK_INT >= 28) activity.isBackgroundRestricted else false}"
            )
        }.onFailure { appendLine("network-now: unavailable") }
        appendLine(BackgroundNotifications.diagnostics(context))
        // `use` closes the database helper once all queries below have run.
        MessageDatabase(context).use { database ->
            database.readableDatabase.rawQuery(
                "SELECT COUNT(*), SUM(CASE WHEN device_context IS NOT NULL THEN 1 ELSE 0 END), " +
                    "SUM(CASE WHEN epoch_context IS NOT NULL THEN 1 ELSE 0 END) " +
                    "FROM messages WHERE is_own = 1 AND status = 'PENDING'",
                null
            ).use { cursor -> if (cursor.moveToFirst()) {
                // `COUNT(*)` always yields one row. Linked counts pending own messages that have a
                // `device_context`, and epoch counts those that have an `epoch_context`.
                appendLine(
                    "queue: total=${cursor.getInt(0)} linked=${cursor.getInt(1)} " +
                        "epoch=${cursor.getInt(2)}"
                )
            } }
            // Saved per-chat sync and group encryption errors.
            database.readableDatabase.rawQuery(
                "SELECT value FROM social_metadata WHERE key LIKE ? OR key LIKE ? LIMIT 12",
                arrayOf("g-e2ee-diagnostic:%", "sync-chat-error:%")
            ).use { cursor -> var index = 0
                // At most twelve saved rows are printed, each cut to 2,000 characters and numbered
                // from 1. No time is stored with them, hence the fixed "saved_time_unknown" label.
                while (cursor.moveToNext()) appendLine(
                    "chat-error-${++index} saved_time_unknown: ${cursor.getString(0).take(2_000)}"
                ) }
            database.readableDatabase.rawQuery(
                "SELECT COUNT(*), MIN(created_at), SUM(CASE WHEN delete_of IS NOT NULL THEN 1 ELSE 0 END), " +
                    "MIN(CASE WHEN delete_of IS NOT NULL THEN created_at END) FROM messages " +
                    "WHERE status = 'PENDING' AND is_own = 1 AND locally_visible = 1",
                null
            ).use { cursor -> if (cursor.moveToFirst()) {
                // Ages are measured against this device's clock at report time. A null minimum,
                // meaning no matching rows, reports 0, and a future timestamp is clamped to 0. For
                // example, `created_at` 5,000 ms ago gives 5000.
                val oldest = if (cursor.isNull(1)) 0L
                else (System.currentTimeMillis() - cursor.getLong(1)).coerceAtLeast(0)
                val oldestDelete = if (cursor.isNull(3)) 0L
                else (System.currentTimeMillis() - cursor.getLong(3)).coerceAtLeast(0)
                appendLine(
                    "outbox: pending=${cursor.getInt(0)} oldest_age_ms=$oldest " +
                        "deletes=${cursor.getInt(2)} oldest_delete_age_ms=$oldestDelete; " +
                        "age_includes_offline_and_clock_skew"
                )
            } }
            // One line per pending state. `NULLIF` drops zero `attempted_at` values from the
            // minimum, so a group with no recorded attempt prints -1.
            database.readableDatabase.rawQuery(
                "SELECT pending, COUNT(*), MIN(NULLIF(attempted_at,0)) FROM media_work GROUP BY pending", null
            ).use { cursor -> while (cursor.moveToNext()) appendLine(
                "media-queue: state=${cursor.getInt(0)} count=${cursor.getInt(1)} oldest_attempt_age_ms=" +
                    if (cursor.isNull(2)) "-1" else
                        "${(System.currentTimeMillis() - cursor.getLong(2)).coerceAtLeast(0)}"
            ) }
            // A failure here adds one placeholder line and leaves the lines already written
            // intact.
            try {
                directDeliveryDiagnostics(database).forEach(::appendLine)
            } catch (e: Exception) {
                appendLine("direct-chats: metadata_unavailable")
            }
        }
    }
}

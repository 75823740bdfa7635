/*
 * Holds the state of one nearby chat connection and drives its lifecycle. start() picks the
 * hosting role and launches runConnection on the IO dispatcher, stop() records the first end
 * reason and interrupts the remote carrier, and awaitClosed() joins the task. Background steps
 * share the stopped flag, the node reference and the conflated pending channel, which changed()
 * signals. writeStatus persists the state to ui-state.json, and observeDiscovery buffers discovery
 * events for the cleanup trace.
 */
package com.welrilio.messenger.nearby.chat

import android.content.Context
import android.os.SystemClock
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.NearbyRelayBudget
import com.welrilio.messenger.nearby.nearbyHosts
import com.welrilio.messenger.nearby.relay.RelayExchange
import com.welrilio.messenger.network.DirectEncryption
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class NearbyChatConnection(
    internal val context: Context,
    internal val database: MessageDatabase,
    internal val encryption: DirectEncryption,
    internal val owner: String,
    internal val peer: String,
    internal val chat: String,
    internal val root: File,
    internal val scope: CoroutineScope,
    internal val account: NearbyAccountGuard,
    internal val relay: RelayExchange? = null,
    internal val relayBudget: NearbyRelayBudget = NearbyRelayBudget(),
    internal val handshakeTimeoutMillis: Long = 120_000,
    internal val usedPresence: MutableSet<String> = mutableSetOf(),
    internal val changedHistory: suspend () -> Unit
) {
    /**
     * Set once by start() and never cleared here, so any later start() on this object only shows
     * the disconnect-first message.
     */
    private var task: Job? = null
    var hosting = false
        private set
    @Volatile
    var canRetry = false
        internal set

    init {
        // Rejects timeouts outside 1 to 120 seconds at construction by throwing
        // IllegalArgumentException.
        require(handshakeTimeoutMillis in 1_000..120_000)
    }

    val status = MutableStateFlow(uiText(R.string.copy_5e94d411616d, "Связь ещё не открыта"))
    val busy = MutableStateFlow(false)
    val connected = MutableStateFlow(false)
    internal val ending = AtomicReference<End?>()
    internal val stopped = AtomicBoolean(false)
    internal val finishing = AtomicBoolean(false)
    internal val nodeRef = AtomicReference<RemoteCarrier?>()
    /**
     * Conflated, so many changed() calls made before the pump receives collapse into a single
     * wake-up.
     */
    internal val pending = Channel<Unit>(Channel.CONFLATED)
    internal val discoveryEvents = ArrayList<JSONObject>(128)

    internal fun observeDiscovery(event: String, elapsed: Long, value: Int) {
        synchronized(discoveryEvents) {
            // Events after the 128th are dropped silently rather than growing the list.
            if (discoveryEvents.size >= 128) return
            discoveryEvents += JSONObject().put("event", event).put("elapsed", elapsed).put("value", value)
        }
    }

    fun changed() {
        pending.trySend(Unit)
    }

    fun start(testHost: Boolean? = null) {
        if (task != null) {
            status.value = uiText(R.string.copy_67c4d25c337c, "Отключись перед новой попыткой.")
            return
        }
        busy.value = true
        hosting = testHost ?: nearbyHosts(owner, peer)
        task = scope.launch(Dispatchers.IO) { runConnection(this@NearbyChatConnection) }
    }

    fun stop(reason: End = End.USER) {
        // Only the first stop takes effect: compareAndSet keeps the earliest reason, and once
        // finishing is set, every later call is ignored.
        if (finishing.get() || !ending.compareAndSet(null, reason)) return
        connected.value = false
        busy.value = true
        status.value = reason.text
        stopped.set(true)
        // Wakes the relay pump so that it sees the stopped flag and returns.
        changed()
        // Interrupts the current remote carrier on the IO dispatcher and ignores any exception it
        // throws.
        scope.launch(Dispatchers.IO) { runCatching { nodeRef.get()?.interrupt() } }
    }

    suspend fun awaitClosed() {
        task?.join()
    }

    internal fun writeStatus(value: String, error: String = "") {
        val file = File(root, "ui-state.json")
        val temporary = File(root, "ui-state.tmp")
        // Writes a temporary file and then renames it over ui-state.json, so readers see a
        // complete file; a failed rename throws IllegalStateException.
        temporary.writeText(JSONObject().put("state", value).put("error", error).put("reason", ending.get()?.name.orEmpty()).toString())
        check(temporary.renameTo(file))
        val trace = File(root, "ui-state-trace.jsonl")
        // The status trace is emptied once it passes 65,536 bytes, and then one JSON line is
        // appended.
        if (trace.length() > 65_536) trace.writeText("")
        trace.appendText(JSONObject().put("elapsed", SystemClock.elapsedRealtime()).put("state", value).put("error", error).put("reason", ending.get()?.name.orEmpty()).toString() + "\n")
    }

    /**
     * Each end reason builds its user-visible message through uiText whenever text is read.
     */
    enum class End(private val textValue: () -> String) {
        USER({ uiText(R.string.copy_09c9050ddd26, "Связь отключена. Неотправленные сообщения сохранены.") }),
        EXPIRED({ uiText(R.string.copy_9038028a825d, "Сеанс завершён через 10 минут. Для продолжения открой связь снова.") }),
        LINK_LOST({ uiText(R.string.copy_c2c16a5d11ce, "Связь со своим потеряна. Сообщения сохранены; подключись снова.") }),
        CARRIER_LOST({ uiText(R.string.copy_13e4fe84cd70, "Передача прервалась. Сообщения сохранены; подключись снова.") }),
        ACCOUNT_CHANGED({ uiText(R.string.copy_ac451132eab1, "Аккаунт изменился. Прежний сеанс связи рядом закрыт.") }),
        POWER({ uiText(R.string.copy_4bdad334e5c5, "Ожидание остановлено для экономии заряда. Сообщения сохранены.") });
        val text: String get() = textValue()
    }

}

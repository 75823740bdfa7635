/*
 * Drives the sealed-mode nearby dialog. It keeps the shown selection (one chat, or an overview
 * when the chat is null) with a back stack, reads readiness from AndroidSealedMode, and lets the
 * user prepare, disable, cancel and start encounters through SealedEncounterService. Every mode
 * call runs under one Mutex on the IO dispatcher. Each coroutine remembers the generation it began
 * in, so results that arrive after a selection change are dropped. Starting runs connect, then an
 * optional permission request, then start, which rereads the view, asks the service to start and
 * waits for its confirmation.
 */
package com.welrilio.messenger.nearby.chat

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.NearbyChanges
import com.welrilio.messenger.nearby.NearbyChatReadiness
import com.welrilio.messenger.nearby.NearbyChatUi
import com.welrilio.messenger.nearby.NearbyHelperReadiness
import com.welrilio.messenger.nearby.relay.AndroidSealedMode
import com.welrilio.messenger.nearby.relay.SealedEncounterService
import com.welrilio.messenger.nearby.relay.SealedMailbox
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.ui.NearbyUnifiedDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Nearby chat UI for the sealed mode. Each start request is bound to the
 * selection generation it was made for.
 */
private data class AndroidSealedSelection(val chat: String?, val title: String)

/**
 * Must be constructed before the activity reaches STARTED, because the permission launcher is
 * registered in a property initializer.
 */
class NearbySealedUi(private val activity: ComponentActivity, internal val mode: AndroidSealedMode) : NearbyChatUi {
    constructor(activity: ComponentActivity) : this(activity, AndroidSealedMode(activity.applicationContext))

    /**
     * One start attempt: the generation and chat it was made for, the owner the service should
     * expect, and an id sent with the start intent. current() compares attempts by identity, so
     * two attempts never match.
     */
    internal data class Start(val generation: Long, val owner: String, val chat: String?, val id: String = UUID.randomUUID().toString())

    /**
     * Serializes every mode call. It is not reentrant, so refresh, which takes it itself, is only
     * called after a caller's own withLock block has ended.
     */
    private val mutex = Mutex()
    // Bumped on every selection change; results of older generations are dropped.
    private var generation = 0L
    private var selected by mutableStateOf<AndroidSealedSelection?>(null)
    /**
     * Back stack filled by choose and emptied by open, openOverview and dismiss.
     */
    private val screens = ArrayDeque<AndroidSealedSelection>()
    /**
     * Last readiness read for the selection. It is null while checking and after a failed read.
     */
    private var view by mutableStateOf<AndroidSealedMode.View?>(null)
    private var error by mutableStateOf<String?>(null)
    /**
     * Set while a prepare, disable or cancel call runs. While it is true, prepare, connect and
     * cancel refuse to begin.
     */
    private var busy by mutableStateOf(false)
    /**
     * Attempt waiting for the permission dialog. It is kept apart from pending so the callback can
     * tell whether this class asked.
     */
    private var permission: Start? = null
    private var pending by mutableStateOf<Start?>(null)
    private val permissions = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grant ->
        val request = permission
        permission = null
        // Drops results for attempts superseded by a selection change, a stop or a newer attempt.
        if (request == null || !current(request)) return@registerForActivityResult
        // Rechecks each required permission instead of reading the grant map, so refusing
        // notifications doesn't block the start.
        if (required().any { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            pending = null
            error = uiText(R.string.copy_bef437de49f0, "Для связи рядом разреши поиск устройств поблизости.")
            return@registerForActivityResult
        }
        start(request)
    }

    /**
     * On API 33 and up only NEARBY_WIFI_DEVICES is needed; below that, both location permissions
     * are needed.
     */
    private fun required(): Array<String> =
        if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        else arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * True only while this exact attempt is still pending and the same generation and chat are
     * shown.
     */
    private fun current(request: Start): Boolean = pending === request && generation == request.generation && selected?.chat == request.chat && selected != null

    /**
     * Opening from outside starts a fresh history, so back from here closes the dialog.
     */
    override fun open(chat: String, title: String) {
        screens.clear()
        select(AndroidSealedSelection(chat, title))
    }

    override fun openOverview() {
        screens.clear()
        select(AndroidSealedSelection(null, uiText(R.string.copy_6271876daacf, "Встречи поблизости")))
    }

    /**
     * Pushes the shown selection unless it equals the new one (same chat and title), so
     * reselecting doesn't grow the stack.
     */
    private fun choose(value: AndroidSealedSelection) {
        selected?.takeIf { it != value }?.let { screens.addLast(it) }
        select(value)
    }

    internal fun back() {
        if (screens.isEmpty()) dismiss() else select(screens.removeLast())
    }

    /**
     * The block is built and invoked at once. Bumping the generation first makes every coroutine
     * started for the old selection ignore its result. The view, error, busy flag and pending
     * attempt are then reset.
     */
    private fun select(value: AndroidSealedSelection) = {
        generation += 1
        selected = value
        view = null
        error = null
        busy = false
        pending = null
        Unit
    }()

    /**
     * Bumping the generation here keeps late results from landing after the dialog closes.
     */
    private fun dismiss() = {
        screens.clear()
        generation += 1
        selected = null
        view = null
        pending = null
        error = null
        Unit
    }()
    private fun legacyActive(): Boolean = nearbyLegacyActive()
    /**
     * Stores a fresh read only if the token still matches the generation; a failure clears the
     * view and sets an error. It passes the owner from the previous view, which is null on the
     * first read.
     */
    internal suspend fun refresh(token: Long): Unit = mutex.withLock {
        val current = selected ?: return@withLock
        if (token != generation) return@withLock
        val owner = view?.owner
        try {
            val next = withContext(Dispatchers.IO) { mode.read(current.chat, owner) }
            // Checked again after the IO read, because the selection can change while the read
            // runs.
            if (token == generation && selected != null) view = next
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled coroutine isn't reported as a read failure.
            throw e
        } catch (e: Exception) {
            if (token != generation) return@withLock
            view = null
            error = uiText(R.string.copy_7fef443745f9, "Не удалось прочитать подготовку. Открой окно ещё раз.")
        }
    }

    /**
     * If the helper is READY and, for a chat, its relay is READY, this starts at once. Otherwise
     * it prepares first and continues to connect on success.
     */
    internal fun enableNearby() {
        val ready = view
        if (ready != null && ready.helper.state == NearbyHelperReadiness.State.READY &&
            (selected?.chat == null || ready.chat?.relay == NearbyChatReadiness.Relay.READY)) {
            connect()
        } else {
            prepare(continueToRendezvous = true)
        }
    }

    /**
     * Does nothing without a view that has an owner, or while busy or while a start is pending.
     */
    private fun prepare(continueToRendezvous: Boolean = false) {
        val current = view ?: return
        val owner = current.owner ?: return
        if (busy || pending != null) return
        val token = generation
        val chat = selected?.chat
        busy = true
        error = null
        activity.lifecycleScope.launch {
            var prepared = false
            try {
                // The mutex is released here, before refresh takes it again.
                mutex.withLock { withContext(Dispatchers.IO) { mode.prepare(chat, owner) } }
                NearbyChanges.queued()
                if (token == generation) refresh(token)
                prepared = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only SealedMailbox.Failure carries a status; for other errors the log shows HTTP
                // null.
                val failure = e as? SealedMailbox.Failure
                Log.w("NearbyPreparation", "Failed: ${e::class.java.simpleName}, HTTP ${failure?.status}")
                if (token == generation) error = nearbyPreparationError(e)
            } finally {
                if (token == generation) busy = false
            }
            // Runs after finally has cleared busy, because connect returns early while busy is
            // set.
            if (prepared && continueToRendezvous && token == generation) connect()
        }
    }

    /**
     * Turning on prepares without starting. Turning off first stops any running search, then
     * disables the relay and refreshes.
     */
    internal fun change(enabled: Boolean) {
        if (enabled) {
            prepare()
            return
        }
        val owner = view?.owner ?: return
        val token = generation
        stop()
        busy = true
        activity.lifecycleScope.launch {
            try {
                mutex.withLock { withContext(Dispatchers.IO) { mode.disable(owner) } }
                NearbyChanges.queued()
                if (token == generation) refresh(token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (token == generation) error = uiText(R.string.copy_aa7cf59c5f9a, "Не удалось отключить эстафету. Попробуй ещё раз.")
            } finally {
                if (token == generation) busy = false
            }
        }
    }

    /**
     * The guards run in order, and each failure sets one error. They require a view, nothing in
     * progress, no other nearby search, finished preparation, API 29+, an arm64-v8a ABI and Wi-Fi
     * Direct.
     */
    internal fun connect() {
        val current = view ?: return
        if (busy || pending != null || permission != null) return
        if (legacyActive() || SealedEncounterService.running.value) {
            error = uiText(R.string.copy_d5c5ddc22b3b, "Уже работает поиск рядом.")
            return
        }
        if (current.helper.state != NearbyHelperReadiness.State.READY ||
            (selected?.chat != null && current.chat?.relay != NearbyChatReadiness.Relay.READY)) {
            error = uiText(R.string.copy_f530999fc8e9, "Сначала заверши подготовку через интернет.")
            return
        }
        if (Build.VERSION.SDK_INT < 29 || Build.SUPPORTED_ABIS.none { it == "arm64-v8a" } ||
            !activity.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            error = uiText(R.string.copy_f5bc2209eeda, "Для связи рядом нужны Wi-Fi Direct, 64-битный ARM и Android 10 или новее.")
            return
        }
        // Marked pending before any permission prompt, so current() can match it when the result
        // returns.
        val request = Start(generation, current.owner!!, selected?.chat)
        pending = request
        error = null
        val missing = required().any { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing) {
            try {
                permission = request
                // POST_NOTIFICATIONS is requested on API 33+ but isn't in required(), so refusing
                // it still lets the start go on.
                permissions.launch(required() + if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray<String>())
            } catch (e: Exception) {
                permission = null
                pending = null
                error = uiText(R.string.copy_32fc88ceb7f9, "Не удалось запросить разрешение.")
            }
            return
        }
        start(request)
    }

    /**
     * Rereads the view with the attempt's own chat and owner and repeats connect's guards as
     * check() calls. A failed check throws IllegalStateException and ends in the generic error
     * branch. It then sends START and waits up to 5000 ms.
     */
    private fun start(request: Start) = activity.lifecycleScope.launch {
        var foregroundRequested = false
        try {
            val next = mutex.withLock { withContext(Dispatchers.IO) { mode.read(request.chat, request.owner) } }
            // A stale attempt stops here; finally still clears pending only if it is this attempt.
            if (!current(request)) return@launch
            view = next
            check(!legacyActive() && !SealedEncounterService.running.value)
            check(next.helper.state == NearbyHelperReadiness.State.READY && (request.chat == null || next.chat?.relay == NearbyChatReadiness.Relay.READY))
            ContextCompat.startForegroundService(activity, Intent(activity, SealedEncounterService::class.java)
                .setAction("nearby.sealed.encounter.START")
                .putExtra("expectedOwner", request.owner)
                .putExtra("requestId", request.id))
            // Tells the catch blocks that the service may be running and must be stopped.
            foregroundRequested = true
            // Wait until the service reports that this request has started.
            withTimeout(5_000) { request.firstLastRequest() }
        } catch (_: TimeoutCancellationException) {
            // Read before stop(), because stop clears pending and current() would then be false.
            val wasCurrent = current(request)
            if (foregroundRequested) stop()
            if (wasCurrent) error = uiText(R.string.copy_a61e5eb99662, "Телефон не запустил поиск вовремя. Попробуй ещё раз.")
        } catch (e: CancellationException) {
            // TimeoutCancellationException is caught above because it is itself a
            // CancellationException. Here the scope was cancelled, so a requested service is
            // stopped before rethrowing.
            if (foregroundRequested) stop()
            throw e
        } catch (_: Exception) {
            if (current(request)) error = uiText(R.string.copy_ea8c79084c9e, "Подготовка изменилась или запуск недоступен. Проверь разрешения и повтори.")
        } finally {
            // The identity check lets a newer attempt keep its pending marker.
            if (pending === request) pending = null
        }
    }

    /**
     * Clears the pending attempt and sends STOP. If sending throws, the user is pointed to the
     * notification's button.
     */
    internal fun stop() {
        pending = null
        try {
            activity.startService(Intent(activity, SealedEncounterService::class.java).setAction("nearby.sealed.encounter.STOP"))
        } catch (_: Exception) {
            error = uiText(R.string.copy_07b083a09caa, "Нажми «Отключить» в тихом уведомлении.")
        }
    }

    /**
     * Cancels a transfer by id, then refreshes. It is ignored without an owner or while busy.
     */
    internal fun cancel(id: String) {
        val current = view ?: return
        val owner = current.owner ?: return
        val token = generation
        if (busy) return
        busy = true
        activity.lifecycleScope.launch {
            try {
                mutex.withLock { withContext(Dispatchers.IO) { mode.cancel(id, owner) } }
                NearbyChanges.queued()
                if (token == generation) refresh(token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (token == generation) error = uiText(R.string.copy_367c474670db, "Не удалось отменить передачу. Попробуй ещё раз.")
            } finally {
                if (token == generation) busy = false
            }
        }
    }

    /**
     * A cold flow that emits Unit on each time or time zone change broadcast while collected. The
     * receiver is registered unexported and removed when collection ends.
     */
    internal fun clockChanges(): Flow<Unit> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                trySend(Unit)
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        awaitClose { activity.unregisterReceiver(receiver) }
    }

    @Composable
    override fun Entry() {
        val running by SealedEncounterService.running.collectAsStateWithLifecycle()
        // Shows as active while the service runs or a start attempt is pending.
        NearbyEntryButton(running || pending != null, EntryOpenOverview(this))
    }

    @Composable
    override fun Custody(chat: String, title: String): Set<String> {
        val owner = remember(chat) { DeviceIdentity(activity).id }
        // Starts from an empty set and restarts when chat or owner changes. Collection runs only
        // while the activity is at least STARTED.
        return produceState(setOf<String>(), chat, owner) {
            activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                this@produceState.collectCustodyMessages(this@NearbySealedUi, chat, owner)
                // Keeps the block suspended after collection returns, until the lifecycle drops
                // below STARTED.
                awaitCancellation()
            }
        }.value
    }

    @Composable
    override fun Render() {
        val current = selected ?: return
        // generation isn't Compose state; Render rereads it when a state it reads changes, such as
        // selected in select().
        val token = generation
        val running by SealedEncounterService.running.collectAsStateWithLifecycle()
        val failed by SealedEncounterService.failed.collectAsStateWithLifecycle()
        // Refreshes once per generation and again each time the activity returns to STARTED.
        LaunchedEffect(token) {
            activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                refresh(token)
            }
        }
        val recheck = view?.recheckAfter
        // Restarts when the view's recheck delay changes, which cancels the previous wait.
        LaunchedEffect(token, recheck) { renderAfter(recheck, token) }
        // key(token) drops the dialog's remembered state whenever the selection changes.
        key(token) {
            NearbyUnifiedDialog(
                peer = current.title,
                status = error ?: when {
                    busy -> uiText(R.string.copy_bb5c81851078, "Подготавливаем приватную передачу…")
                    pending != null -> uiText(R.string.copy_c010f2b805e9, "Проверяем разрешения…")
                    running -> uiText(R.string.copy_e364e14b796e, "Встречи с паузами · до 10 минут")
                    failed -> uiText(R.string.copy_203a1cd7238c, "Встречи остановились. Можно повторить поиск.")
                    else -> uiText(R.string.copy_8b570367cc2d, "Поиск выключен")
                },
                busy = busy || pending != null,
                active = running,
                checking = view == null,
                readiness = view?.chat,
                helper = view?.helper,
                panel = view?.panel,
                chats = view?.choices,
                overview = current.chat == null,
                start = ::enableNearby,
                stop = ::stop,
                dismiss = ::back,
                prepare = { prepare() },
                selectChat = { choose(AndroidSealedSelection(it.id, it.title)) },
                cancel = ::cancel,
                changeRelay = ::change,
                openOverview = { choose(AndroidSealedSelection(null, uiText(R.string.copy_6271876daacf, "Встречи поблизости"))) },
            )
        }
    }
}

/**
 * Waits expiry milliseconds, then refreshes for the token. A null expiry means no recheck, and
 * refresh ignores a token that is no longer current.
 */
private suspend fun NearbySealedUi.renderAfter(expiry: Long?, token: Long) {
    val time = expiry ?: return
    delay(time)
    refresh(token)
}

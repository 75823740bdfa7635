/*
 * Shows a daily advice quote for one owner as a chat-list card that opens a bottom sheet, plus a
 * settings switch that turns the feature on or off. Each composable wraps a DailyAdvice and uses
 * adviceRevision to recompose whenever its SharedPreferences change, so a write from the switch
 * reaches every open card and re-reads `enabled`. AdviceCard owns the quote, loading flag, retry
 * deadline and retry channel. It loads the cached quote off the main thread and runs the refresh
 * loop only while enabled and started. AdviceEntryAndSheet only renders that state and reports
 * retry, share and copy actions back through callbacks.
 */
package com.welrilio.messenger.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.welrilio.messenger.R
import com.welrilio.messenger.advice.AdviceQuote
import com.welrilio.messenger.advice.DailyAdvice
import com.welrilio.messenger.i18n.AppLanguage
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/**
 * Returns a counter that goes up on every change to the advice preferences, so callers can key
 * `remember` and effects on it and re-read values that Compose cannot observe directly.
 */
@Composable
private fun adviceRevision(advice: DailyAdvice): Int {
    // Keyed on advice, so a new DailyAdvice (for example after an owner change) starts again at 0.
    val revision = remember(advice) { mutableIntStateOf(0) }
    // The listener is registered once per advice and removed on dispose or when advice changes.
    // The onDispose closure also keeps a strong reference to it, which matters because
    // SharedPreferences holds its listeners only weakly.
    DisposableEffect(advice) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            revision.intValue++
        }
        advice.preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { advice.preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Reading intValue during composition subscribes the caller, so each increment recomposes it.
    return revision.intValue
}

/**
 * Returns the owner's enabled flag and re-evaluates it whenever the preferences change. For
 * example, toggling the switch moves the revision from 0 to 1, the `remember` below misses its
 * cache, and advice.enabled is read again.
 */
@Composable
fun adviceEnabled(owner: String): Boolean {
    val context = LocalContext.current
    // A DailyAdvice is built only when owner changes; the context captured is the one from that
    // composition.
    val advice = remember(owner) { DailyAdvice(context, owner) }
    val revision = adviceRevision(advice)
    return remember(advice, revision) { advice.enabled }
}

/**
 * Builds the per-owner state and background work for the advice card, then hands plain values and
 * callbacks to AdviceEntryAndSheet. It renders nothing while advice is disabled.
 */
@Composable
fun AdviceCard(owner: String, onShare: (String) -> Unit) {
    val context = LocalContext.current
    val advice = remember(owner) { DailyAdvice(context, owner) }
    val revision = adviceRevision(advice)
    val enabled = remember(advice, revision) { advice.enabled }
    // All of this state is keyed on advice, so switching owner drops the old quote, loading flag,
    // retry deadline and channel together.
    val quote = remember(advice) { mutableStateOf<AdviceQuote?>(null) }
    val loading = remember(advice) { mutableStateOf(false) }
    // An elapsedRealtime timestamp before which a retry is refused. 0 means a retry is allowed at
    // once, because elapsedRealtime is never negative.
    val retryAt = remember(advice) { mutableLongStateOf(0L) }
    // Conflated, so several taps before the refresh loop reads the channel collapse into one
    // pending retry, and trySend never suspends.
    val retry = remember(advice) { Channel<Unit>(Channel.CONFLATED) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Re-reads the cached quote on an IO thread on first composition and after every preference
    // change, so a quote stored by any writer appears without a restart.
    LaunchedEffect(advice, revision) {
        quote.value = withContext(Dispatchers.IO) { adviceCardCachedQuote(advice) }
    }
    // The refresh loop runs only while enabled. repeatOnLifecycle cancels it when the screen drops
    // below STARTED and restarts it on return. Turning the setting off cancels the whole effect.
    LaunchedEffect(advice, enabled, lifecycle) {
        if (enabled) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                adviceCardRefreshLoop(advice, quote, retryAt, loading, retry)
            }
        }
    }
    // Ignores taps while a load is running or before retryAt, so spamming the button cannot queue
    // extra loads beyond the one conflated signal.
    val requestRetry: () -> Unit = remember(loading, retryAt, retry) {
        {
            if (!loading.value && SystemClock.elapsedRealtime() >= retryAt.longValue) {
                retry.trySend(Unit)
            }
        }
    }
    // The effects above are declared before this return, so the cached-quote reload still follows
    // preference changes while the card is hidden.
    if (!enabled) return
    // key(owner) throws away the sheet's remembered open flag and frozen quote when the owner
    // changes, so a sheet opened for one owner does not carry over to another.
    key(owner) {
        AdviceEntryAndSheet(
            quote = quote.value,
            loading = loading.value,
            retryAt = retryAt.longValue,
            onRetry = requestRetry,
            onShare = onShare
        )
    }
}

/**
 * Stateless renderer for the card and its sheet. The only state it keeps itself is whether the
 * sheet is open and which quote it froze on opening.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdviceEntryAndSheet(
    quote: AdviceQuote?,
    loading: Boolean,
    retryAt: Long = 0L,
    onRetry: () -> Unit,
    onShare: (String) -> Unit
) {
    var shown by remember { mutableStateOf(false) }
    // The quote shown in the open sheet is held separately from the live quote, so a refresh
    // arriving while the user reads does not swap the text under them.
    var frozen by remember { mutableStateOf<AdviceQuote?>(null) }
    // If the sheet opened before any quote existed, the first quote to arrive fills frozen. After
    // that it stays fixed until the next tap on the card.
    LaunchedEffect(quote, shown) {
        if (shown && frozen == null) frozen = quote
    }
    Surface(
        onClick = {
            frozen = quote
            shown = true
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("daily-advice-card").semantics {
            role = Role.Button
        },
        shape = RoundedCornerShape(14.dp),
        color = ModernChats.advice,
        contentColor = ModernChats.text,
        border = BorderStroke(1.dp, ModernChats.adviceBorder)
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.AutoStories,
                contentDescription = null,
                tint = ModernChats.jade
            )
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    uiText(R.string.copy_ddfb6714415a, "Цитата сегодня"),
                    style = ModernChats.typography.labelMedium
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    uiText(R.string.copy_aa1df92dd5ac, "Mark Manson · The Bright Side"),
                    color = ModernChats.inkSecondary,
                    style = ModernChats.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }

    // The sheet and its clock exist only while shown, so `now` starts fresh from the current time
    // on every opening.
    if (shown) {
        val context = LocalContext.current
        val uriHandler = LocalUriHandler.current
        // A local clock for the retry countdown, advanced once per second until retryAt is
        // reached. The effect restarts when retryAt changes and exits at once if the deadline has
        // already passed.
        val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
        LaunchedEffect(retryAt) {
            while (now.longValue < retryAt) {
                delay(1_000)
                now.longValue = SystemClock.elapsedRealtime()
            }
        }
        ModalBottomSheet(
            onDismissRequest = { shown = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            containerColor = ModernChats.sheet,
            contentColor = ModernChats.ink,
            scrimColor = Color.Black.copy(alpha = 0.48f)
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 20.dp)
                    .navigationBarsPadding()
                    .testTag("daily-advice-sheet"),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Row {
                    Column(Modifier.weight(1f)) {
                        Text(
                            uiText(R.string.copy_5a652dc68986, "Совет дня"),
                            style = ModernChats.typography.titleLarge
                        )
                        ModernUnderline()
                    }
                    IconButton(
                        onClick = { shown = false },
                        modifier = Modifier.size(48.dp).testTag("advice-close")
                    ) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = uiText(R.string.copy_b6b3f1ba4b83, "Закрыть")
                        )
                    }
                }
                // Renders from the frozen snapshot rather than the live quote, for the reason
                // given where frozen is declared.
                val value = frozen
                if (value == null) {
                    // Without a quote, the sheet shows a loading row during a fetch, or otherwise
                    // the failure text with a retry button.
                    if (loading) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            SignalTapeProgress(Modifier.size(width = 40.dp, height = 8.dp))
                            Text(
                                uiText(R.string.copy_899d9d931c3a, "Загружаем совет…"),
                                style = ModernChats.typography.bodyLarge
                            )
                        }
                    } else {
                        Text(
                            uiText(R.string.copy_f20280479424, "Совет пока не загрузился"),
                            style = ModernChats.typography.bodyLarge
                        )
                        Text(
                            uiText(R.string.copy_1fb2a3afcec5, "Чаты работают как обычно. Попробуем снова при связи."),
                            color = ModernChats.inkSecondary,
                            style = ModernChats.typography.bodyMedium
                        )
                        // Rounds the wait up to whole seconds. 4_001 ms left gives (4_001 + 999) /
                        // 1_000 = 5, 1 ms gives 1, and exactly 3_000 ms gives 3. It is only
                        // displayed when canRetry is false, so the difference is positive.
                        val remaining =
                            ((retryAt - now.longValue) + 999) / 1_000
                        // The same deadline check as requestRetry. The loading check lives in the
                        // callback, so a tap during a load is ignored there even if the button is
                        // enabled.
                        val canRetry = now.longValue >= retryAt
                        TextButton(
                            onClick = onRetry,
                            enabled = canRetry,
                            modifier = Modifier.testTag("advice-retry")
                        ) {
                            Text(
                                if (canRetry) {
                                    uiText(R.string.copy_5189135a6110, "Повторить")
                                } else {
                                    uiText(R.string.copy_3a40ebb4e3aa, "Повторим через {0} с", remaining)
                                },
                                color = ModernChats.inkSecondary,
                                style = ModernChats.typography.bodyMedium
                            )
                        }
                    }
                } else {
                    // value.day is parsed as an ISO local date, and value.zone must be a valid
                    // zone id; either one being malformed throws here during composition.
                    val quoteDate = LocalDate.parse(value.day)
                    // A quote is stale when its day is before today in the quote's own zone, not
                    // in the device zone, so a zone difference alone does not mark it old.
                    val stale = quoteDate.isBefore(LocalDate.now(ZoneId.of(value.zone)))
                    Text(
                        quoteDate
                            .format(DateTimeFormatter.ofPattern("d MMMM yyyy", AppLanguage.locale))
                            .let {
                            if (stale) uiText(R.string.copy_87d60afab5d8, "Совет от {0}", it) else it
                        },
                        color = ModernChats.inkSecondary,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                        style = ModernChats.typography.bodyMedium
                    )
                    Text(
                        value.text,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().testTag("advice-quote"),
                        style = ModernChats.typography.headlineMedium
                    )
                    if (stale) {
                        Text(
                            uiText(R.string.copy_d3ddccc4a85d, "Новый совет появится при связи."),
                            color = ModernChats.inkSecondary,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                            style = ModernChats.typography.bodySmall
                        )
                    }
                    // With a source URL the source becomes a tappable link; without one it falls
                    // through the elvis to plain text. The let block returns Unit, so the fallback
                    // runs only when sourceUrl is null.
                    value.sourceUrl?.let { source ->
                        val openSource: () -> Unit = remember(source, uriHandler, context) { {
                            // Any exception from opening the URI, such as no app able to handle
                            // it, becomes a short toast instead of a crash.
                            runCatching { uriHandler.openUri(source) }.onFailure {
                                Toast.makeText(
                                    context,
                                    uiText(R.string.copy_da05484964c6, "Не удалось открыть источник"),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } }
                        TextButton(
                            onClick = openSource,
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                        ) {
                            Text(
                                value.source,
                                color = ModernChats.jade,
                                style = ModernChats.typography.bodyMedium
                            )
                        }
                    } ?: Text(
                        value.source,
                        color = ModernChats.inkSecondary,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                        style = ModernChats.typography.bodyMedium
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Sharing passes the draft text to the caller and then closes the sheet.
                        // The lambda is re-created only when onShare or the frozen quote changes.
                        val shareDraft = remember(onShare, value) { {
                            onShare(value.draft())
                            shown = false
                        } }
                        Button(
                            onClick = shareDraft,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .testTag("advice-share"),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ModernChats.jade,
                                contentColor = ModernChats.onStrong
                            )
                        ) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text(uiText(R.string.copy_9f6df31491c4, "Отправить мне в чат"))
                        }
                        val copyAdvice = remember(context, value) { {
                            // Both the service lookup and cast and the clip write are inside
                            // runCatching, so a failure in either shows the failure toast instead
                            // of throwing.
                            val copied = runCatching {
                                val clipboard =
                                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(
                                    ClipData.newPlainText(
                                        uiText(R.string.copy_5a652dc68986, "Совет дня"),
                                        value.draft()
                                    )
                                )
                            }
                            Toast.makeText(
                                context,
                                if (copied.isSuccess) {
                                    uiText(R.string.copy_d2d08c715ee6, "Скопировано")
                                } else {
                                    uiText(R.string.copy_f400e0b540f3, "Не удалось скопировать")
                                },
                                Toast.LENGTH_SHORT
                            ).show()
                        } }
                        OutlinedButton(
                            onClick = copyAdvice,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .testTag("advice-copy"),
                            shape = RoundedCornerShape(14.dp),
                            border = BorderStroke(1.dp, ModernChats.ink),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = ModernChats.ink)
                        ) { Text(uiText(R.string.copy_305a85da71d6, "Скопировать текст")) }
                    }
                }
            }
        }
    }
}

/**
 * A settings row that toggles advice for the DailyAdvice built on this device's identity id. It
 * has no local checked state; the switch always shows what the preferences hold.
 */
@Composable
fun AdviceSetting() {
    val context = LocalContext.current
    // Remembered without keys, so the identity and DailyAdvice are built once per time this row
    // enters composition.
    val identity = remember { DeviceIdentity(context).id }
    val advice = remember { DailyAdvice(context, identity) }
    val revision = adviceRevision(advice)
    val enabled = remember(advice, revision) { advice.enabled }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            ProfileIcons.Advice,
            contentDescription = null,
            tint = numberInk,
            modifier = Modifier.size(36.dp)
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                uiText(R.string.copy_5a652dc68986, "Совет дня"),
                color = numberInk,
                fontSize = 16.sp
            )
            Text(
                uiText(R.string.copy_be5ff786307f, "В списке чатов"),
                color = SettingsMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
        // The switch is checked from advice.enabled, which is read again when adviceRevision sees
        // a change. A toggle therefore shows only after the preference write reaches the listener.
        Switch(
            checked = enabled,
            onCheckedChange = { value ->
                advice.preferences.edit()
                    .putBoolean("enabled", value)
                    .apply()
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = numberPaper,
                checkedTrackColor = AppAppearance.tokens.chat.accent
            ),
            modifier = Modifier.testTag("advice-enabled").semantics {
                // The switch has no visible label of its own, so screen readers get the row title
                // through this description.
                contentDescription = uiText(R.string.copy_5a652dc68986, "Совет дня")
            }
        )
    }
}

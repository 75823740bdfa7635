/*
 * Fetches a peer's presence from the server and turns it into a localized status line, which the
 * composable shows as small header text. `presenceLabel` formats the online flag and last-seen
 * time. `InternetPresenceLabel` calls the presence endpoint on the IO dispatcher and writes the
 * result into a state holder. When there is no route, networking is disabled, or any step fails,
 * the holder stays null and nothing is drawn.
 */
package com.welrilio.messenger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.authenticatedTransport
import com.welrilio.messenger.network.hasInternetRoute
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun presenceLabel(
    online: Boolean,
    lastSeenAt: String?,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault()
): String? {
    if (online) return uiText(R.string.copy_e1870f7b6bbd, "в сети")
    // A null, missing or unparsable `lastSeenAt` makes `Instant.parse` throw; `runCatching` turns
    // that into null, so no label is shown.
    val seen = runCatching { Instant.parse(lastSeenAt).atZone(zone) }.getOrNull() ?: return null
    val safeNow = now.atZone(zone)
    // Timestamps more than 70 seconds in the future are treated as invalid.
    if (seen.toInstant().isAfter(now.plusSeconds(70))) return null
    val day = seen.toLocalDate()
    // The day is compared in the given zone. A timestamp from the same calendar day reads as
    // today, one from the day before as yesterday, and anything older shows the full date.
    val date = when (day) {
        safeNow.toLocalDate() -> uiText(R.string.copy_97e580dc072c, "сегодня")
        safeNow.toLocalDate().minusDays(1) -> uiText(R.string.copy_ae808fbec3ba, "вчера")
        else -> seen.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }
    return uiText(
        R.string.copy_9fcfb57093c8,
        "был(а) {0} в {1}",
        date,
        seen.format(DateTimeFormatter.ofPattern("HH:mm"))
    )
}

@Composable
fun InternetPresenceLabel(peer: String) {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on `peer`, so switching peers resets the label to null until the new fetch completes.
    val label = remember(peer) { mutableStateOf<String?>(null) }
    LaunchedEffect(peer, lifecycle) {
        // The block runs once on each resume and is cancelled on pause, so every return to the
        // screen refetches the status once.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            label.value = try { withContext(Dispatchers.IO) {
                if (!context.hasInternetRoute() || !NetworkConfig.fromBuild().isEnabled) return@withContext null
                val body = authenticatedTransport(context).request("GET", "/v2/presence/$peer", null)
                val presence = JSONObject(body).optJSONObject("presence") ?: return@withContext null
                presenceLabel(presence.optBoolean("online"), presence.optString("lastSeenAt"))
            } } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }
    }
    // Nothing is emitted while the label is null.
    label.value?.let {
        Text(
            text = it,
            modifier = Modifier.testTag("contact-internet-presence"),
            color = chatHeaderAction,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

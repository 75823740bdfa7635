/*
 * Renders place messages: a sealed bubble that opens only when the device reports a real, fresh
 * enough location fix near the point. PlaceBubble keeps the opened and dwell state and a
 * per-device marker file, and shows PlaceRecipientMap. Inside the map it embeds LocationButton,
 * which handles the location permission and waits for fixes only while the screen is resumed. Each
 * fix is checked against the place, and a passing one starts savePlaceBubble, which reports
 * opened, status and dwell state back through setter callbacks. OpenedPlaceContent draws the
 * message text and an optional photo or voice attachment.
 */
package com.welrilio.messenger.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.location.PlaceMessage
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.Voice
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

@Composable
private fun LocationButton(autoStart: Boolean = false, onLocation: (Location) -> Boolean) {
    val context = LocalContext.current
    // The search starts at once only when autoStart is set and fine location is already granted;
    // otherwise the user has to tap the button.
    var requesting by remember { mutableStateOf(autoStart && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the newest callback, so the long-running effect below always calls it without being
    // restarted on recomposition.
    val latestOnLocation by rememberUpdatedState(onLocation)
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        requesting = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true
        // Only fine access counts, so a grant of coarse access alone leaves requesting false and
        // shows the settings hint.
        if (!requesting) error = uiText(R.string.copy_2ef4e64cc669, "Для открытия послания разреши точную геолокацию в настройках приложения")
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    
    // Location is requested only while the lifecycle is at least resumed
    LaunchedEffect(requesting, lifecycle) {
        if (requesting) {
            try {
                // repeatOnLifecycle cancels the wait when the screen drops below resumed and
                // starts it again on return; awaitLocation may also set requesting through the
                // setter it receives.
                lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    awaitLocation(context, { latestOnLocation(it) }, { requesting = it })
                }
            } catch (_: TimeoutCancellationException) {
                requesting = false
                error = uiText(R.string.copy_63e7c41242a7, "Место пока не определилось. Выйди на открытое место и попробуй ещё раз.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                requesting = false
                error = e.message ?: uiText(R.string.copy_7c145a090a88, "Не удалось определить место")
            }
        }
    }
    // A tap clears the error and then does one of three things: it stops an active search, starts
    // one if fine access is granted, or asks for fine and coarse access.
    TextButton(onClick = {
        error = null
        if (requesting) requesting = false
        else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) requesting = true
        else launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }) { Text(if (requesting) uiText(R.string.copy_f5772fb8074d, "Ищем место… · остановить") else uiText(R.string.copy_4254cd905a11, "Определить моё место")) }
    error?.let { Text(it, fontSize = 12.sp) }
}

@Composable
fun PlaceDraftDialog(viewModel: ChatViewModel, chat: String, initial: String, onDismiss: () -> Unit) { PlaceMediaDraft(viewModel, chat, initial, onDismiss) }

@Composable
fun PlaceBubble(place: PlaceMessage, own: Boolean, openMapInitially: Boolean = false, showBubble: Boolean = true, onClose: () -> Unit = {}) {
    val context = LocalContext.current
    val deviceId = remember { DeviceIdentity(context).id }
    // Per-device key of this place message, used for the "opened" marker file
    val key = remember(place) { Photo.digest((NetworkConfig.fromBuild().encryptionServerId + "|" + deviceId + "|" + place.body()).toByteArray()) }
    val marker = remember(key) { File(context.noBackupFilesDir, "opened-places/$key") }
    var showMap by remember { mutableStateOf(openMapInitially) }
    // Own messages count as opened from the start; others wait for the marker check below.
    var opened by remember(key) { mutableStateOf(own) }
    var status by remember { mutableStateOf<String?>(null) }
    var placeStatus by remember { mutableStateOf<String?>(null) }
    var dwellStarted by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The file lookup runs on the IO dispatcher, so a marker saved earlier shows the message as
    // opened after recomposition or a restart.
    LaunchedEffect(marker) { opened = if (own) true else withContext(Dispatchers.IO){ marker.exists() } }
    if (showBubble) Column(modifier = Modifier.widthIn(min = 180.dp).padding(8.dp).testTag("place-message"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (opened) uiText(R.string.copy_606eb249330d, "✷ Шум на месте") else uiText(R.string.copy_d010ee23f7f6, "✉ Шум на месте"), fontFamily = SettingsKitFont, fontSize = 22.sp)
        if (opened) { OpenedPlaceContent(place) } else { Text(uiText(R.string.copy_b8a519608512, "Послание откроется у точки · {0} м", place.radius)); TextButton(onClick = { showMap = true }) { Text("Показать на карте") } }
    }
    // While a dwell is running, closing the map is ignored and onClose is not called until
    // dwellStarted is set back to false.
    if (showMap) PlaceRecipientMap(place, onClose = { if (!dwellStarted) { showMap = false; onClose() } }) {
        if (opened) OpenedPlaceContent(place) else Text(placeStatus ?: uiText(R.string.copy_1207dba37172, "Проверим, далеко ли ты от послания."))
        // Leaving composition once a dwell starts or the message opens cancels LocationButton's
        // effect, which ends the search.
        if (!dwellStarted && !opened) LocationButton(autoStart = true) { location ->
            placeStatus = uiText(R.string.copy_077b4c19b525, "До точки: {0} м. Точность: {1} м.", place.distance(location.latitude, location.longitude).toInt(), location.accuracy.toInt())
            // The fix age comes from the boot clock; for example, a fix stamped 2_500_000_000 ns
            // before now gives 2500 ms.
            val ageMs = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
            // Mock fixes and fixes without an accuracy value never open the message.
            val real=!location.isFromMockProvider && location.hasAccuracy()
            // The dwellStarted check stops a second fix from launching another save. The callback
            // returns true only on this path and false for every rejected fix.
            if (real && place.canOpen(location.latitude, location.longitude, location.accuracy, ageMs) && !dwellStarted) { dwellStarted = true; scope.launch { savePlaceBubble(context, deviceId, marker, { opened = it }, place, { status = it }, { dwellStarted = it }) }; true }
            else false
        }
        if (!opened) PlaceReminderToggle(place)
        status?.let { Text(it) }
    }
}

@Composable private fun OpenedPlaceContent(place: PlaceMessage) {
    if (place.text.isNotBlank()) Text(place.text)
    // Photo parsing is tried first, then Voice. If there is no attachment, or neither parser
    // accepts it, only the text is shown.
    when (val attach = remember(place) { place.attachment?.let { Photo.parse(it) ?: Voice.parse(it) } }) {
        is Photo -> PhotoBubble(attach)
        is Voice -> VoiceBubble(attach)
        null -> Unit
    }
}

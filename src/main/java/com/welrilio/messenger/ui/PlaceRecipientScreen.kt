/*
 * Renders what a recipient sees for a location-bound message: a toggle that turns a nearby
 * reminder on or off, and a full-page map of the marked zone with a route button. The toggle walks
 * the user through fine location, background location and notification permissions as a small
 * state machine. A step number is set, a LaunchedEffect keyed on it acts, and each permission
 * launcher's callback either advances the step or stops with an error. Reminder state lives in
 * PlaceReminders: the toggle reads active and wanted from it and re-reads both whenever
 * PlaceReminders.changes emits. The map screen is independent of the toggle and places caller
 * content below its own controls.
 */
package com.welrilio.messenger.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.location.MapPoint
import com.welrilio.messenger.location.PlaceMapView
import com.welrilio.messenger.location.PlaceMessage
import com.welrilio.messenger.location.PlaceReminders
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Button text and hints come from two separate facts: active (the reminder is running) and wanted
 * (the user asked for it). Wanted without active is the paused case, which still offers to turn
 * off. busy is set true when a flow starts and must be cleared on every exit; each failure branch
 * and the step 4 finally do this. While busy is true the button is disabled.
 */
@Composable
fun PlaceReminderToggle(place: PlaceMessage) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val changes by PlaceReminders.changes.collectAsState()
    // Keyed on changes, so any emission from PlaceReminders re-reads the stored state. The local
    // writes to active after enable or disable hold only until the next emission or a new place
    // id.
    var active by remember(place.id, changes) { mutableStateOf(PlaceReminders.active(context, place.id)) }
    val wanted = remember(place.id, changes) { PlaceReminders.wanted(context, place.id) }
    var showingAsk by remember { mutableStateOf(false) }
    // 0 means idle, and the effect has no branch for it. Values 1 to 4 follow the list above the
    // effect.
    var step by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Asks for fine and coarse location together, but only the fine grant counts. Approximate
    // location alone ends the flow with an error.
    val finePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            step = 2
        } else {
            busy = false
            error = uiText(
                R.string.copy_c069c953ca4b,
                "Без разрешения напоминание не включено. Картой можно пользоваться.",
            )
        }
    }
    // The settings screen returns no useful result, so the callback ignores it and re-checks
    // PlaceReminders.permission once the user comes back.
    val backgroundPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        if (PlaceReminders.permission(context)) {
            step = 3
        } else {
            busy = false
            error = uiText(
                R.string.copy_313a5b31d876,
                "Напоминание не включено. Для него нужен доступ к месту «Всегда».",
            )
        }
    }
    // Requests only POST_NOTIFICATIONS, and step 3 launches it only on Android 13 and later.
    val notifications = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            step = 4
        } else {
            busy = false
            error = uiText(
                R.string.copy_33208bcf5061,
                "Напоминание не включено: уведомления запрещены.",
            )
        }
    }

    // Steps: 1 fine location, 2 background location, 3 notifications, 4 enable the reminder.
    LaunchedEffect(step) {
        // Each branch either moves straight to the next step when its permission is already held,
        // or sets step to 0 and launches a request whose callback picks the next step. Parking on
        // 0 keeps the effect idle while the system screen is open. For example, with fine location
        // granted and background missing, 1 moves to 2, then 2 sets 0 and opens settings, and the
        // callback later sets 3.
        when (step) {
            1 -> if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                step = 2
            } else {
                step = 0
                finePermission.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
            2 -> if (PlaceReminders.permission(context)) {
                step = 3
            } else {
                step = 0
                // Opens the app's system details page rather than a permission prompt, so the user
                // must grant always-on location there by hand.
                backgroundPermission.launch(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
            }
            // Below Android 13 notifications need no runtime grant, so this branch goes straight
            // to 4.
            3 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                step = 0
                notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                step = 4
            }
            // Cancellation is rethrown so that leaving the screen is not shown as a failure. Any
            // other exception becomes the error text. The finally clears busy and returns to idle
            // on every outcome.
            4 -> try {
                try {
                    PlaceReminders.enable(context, place)
                    active = true
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    error = uiText(
                        R.string.copy_e5d07aae2a7d,
                        "Не удалось включить напоминание. Проверь геолокацию и Google Play Services, затем попробуй ещё раз.",
                    )
                }
            } finally {
                busy = false
                step = 0
            }
        }
    }

    TextButton(
        onClick = {
            error = null
            if (wanted) {
                // Turning off tests wanted, not active, so a paused reminder can also be removed.
                // The disable runs in the composition's scope and is cancelled if the toggle
                // leaves the screen; the finally still clears busy in that case.
                busy = true
                scope.launch {
                    try {
                        PlaceReminders.disable(context, place.id)
                        active = false
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (_: Exception) {
                        error = uiText(
                            R.string.copy_757adc64a776,
                            "Не получилось отключить напоминание — попробуй ещё раз.",
                        )
                    } finally {
                        busy = false
                    }
                }
            } else {
                // Turning on never starts directly; only the dialog's confirm button starts step
                // 1.
                showingAsk = true
            }
        },
        enabled = !busy,
    ) {
        if (busy) {
            InlineSignalTape()
        }
        // Label priority is busy, then active, then wanted, then the offer to enable.
        Text(
            if (busy) {
                uiText(R.string.copy_a5eabe3be535, "Настраиваем…")
            } else if (active) {
                uiText(R.string.copy_9fe07609cd13, "✓ Напоминание включено · отключить")
            } else if (wanted) {
                uiText(R.string.copy_001628d43e95, "Напоминание приостановлено · отключить")
            } else {
                uiText(R.string.copy_ea305b301061, "Напомнить рядом")
            },
        )
    }
    // Shown only for the paused case, where the reminder is wanted but not active.
    if (wanted && !active) {
        Text(
            uiText(
                R.string.copy_b2dbea0b1a5f,
                "Включи геолокацию и разрешение на место. Напоминание восстановится при открытии приложения.",
            ),
            fontSize = 12.sp,
        )
    }
    if (active) {
        Text(
            uiText(
                R.string.copy_101f413929cf,
                "В течение 30 дней Android напомнит при приближении. Возможна задержка в несколько минут.",
            ),
            fontSize = 12.sp,
        )
    }
    // Cleared at the start of each click, so a message stays until the next attempt.
    error?.let { Text(it, fontSize = 13.sp) }
    if (showingAsk) {
        ShumPanelDialog(
            title = uiText(R.string.copy_ceecf4688a6f, "Напомнить рядом?"),
            onDismiss = { showingAsk = false },
            icon = ShumIcons.Envelope,
        ) {
            Text(
                uiText(
                    R.string.copy_b2b7e3dbcc5d,
                    "Телефон напомнит, когда ты окажешься поблизости. Постоянно включать GPS приложению не нужно.",
                ),
            )
            NumberInfo(
                text = uiText(
                    R.string.copy_50de070c59e7,
                    "Разреши точное местоположение, доступ «Всегда» и уведомления. При выключенной геолокации напоминание не сработает.",
                ),
            )
            Text(
                uiText(
                    R.string.copy_1163500299cd,
                    "Служба геолокации телефона получит координаты зоны, но не содержимое послания.",
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            ShumButton(
                uiText(R.string.copy_a54eaf37858d, "Включить"),
                {
                    // Closing the dialog, marking busy and then setting step 1 starts the effect
                    // chain with the button already disabled.
                    showingAsk = false
                    busy = true
                    step = 1
                },
            )
            ShumButton(uiText(R.string.copy_d4fe5fffa3d6, "Не сейчас"), { showingAsk = false }, outline = true)
        }
    }
}

/**
 * Shows the marked zone in a full-page dialog. It contains a caption with the radius in meters, a
 * 300 dp map centered on the place with the zone drawn, the map attribution link, a route button,
 * and then the caller's content.
 */
@Composable
fun PlaceRecipientMap(
    place: PlaceMessage,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    NumberDialog(onClose) {
        NumberPage(
            title = uiText(R.string.copy_59ac86523f91, "Шум на месте"),
            onBack = onClose,
        ) {
            SettingsCard {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        uiText(
                            R.string.copy_e373231aeee1,
                            "Послание ждёт тебя в отмеченной зоне · {0} м",
                            place.radius,
                        ),
                    )
                    // The view is set up only in factory, which runs when the view is created. It
                    // is centered on the zone at zoom 16, with the selected point and radius taken
                    // from place.
                    AndroidView(
                        factory = { viewContext ->
                            PlaceMapView(viewContext).also {
                                it.selected = MapPoint(place.latitude, place.longitude)
                                it.radiusMeters = place.radius
                                it.viewport(place.latitude, place.longitude, 16.0)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(300.dp),
                    )
                    TextButton(
                        onClick = { uriHandler.openUri("https://www.openstreetmap.org/copyright") },
                    ) {
                        Text("© OpenStreetMap")
                    }
                    ShumButton(
                        uiText(R.string.copy_2d2e1ba179f6, "Проложить маршрут"),
                        {
                            // Coordinates go latitude first into both the geo URI path and its
                            // query. For example, 55.75 and 37.62 give
                            // geo:55.75,37.62?q=55.75,37.62. If no app handles geo URIs, the
                            // fallback web link lists longitude first, as 37.62,55.75, at zoom 17.
                            val coords = "${place.latitude},${place.longitude}"
                            try {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("geo:$coords?q=$coords")),
                                )
                            } catch (_: ActivityNotFoundException) {
                                uriHandler.openUri(
                                    "https://yandex.ru/maps/?pt=${place.longitude},${place.latitude}&z=17&l=map",
                                )
                            }
                        },
                        icon = ShumIcons.Envelope,
                        outline = true,
                    )
                    // Caller content is drawn in the same column, so it keeps the 12 dp spacing
                    // and start alignment.
                    content()
                }
            }
        }
    }
}

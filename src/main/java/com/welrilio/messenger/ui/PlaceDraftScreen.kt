/*
 * Shows a full-screen dialog for writing a message tied to a map point and an opening radius, then
 * hands the point, radius and text to the caller. Map taps, geocoder search results and the
 * device's last known location all go through one selection function. That function bumps a
 * selection counter, so a location fix that was requested before a newer choice is dropped. State
 * that must outlive recreation (text, point, label, radius, camera, counters) is saveable.
 * Transient flags such as sending, locating and searching are reset. While sending is true,
 * editing, picking and closing are blocked until the caller's suspend send result comes back.
 */
package com.welrilio.messenger.ui

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.location.MapPoint
import com.welrilio.messenger.location.PlaceMapView
import com.welrilio.messenger.ui.theme.uzelMessageFontFamily
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Parameters: initial seeds the text. onSend receives latitude, longitude, radius in metres and
 * text, and returns true when the dialog should close. hasAttachment lets a draft with blank text
 * be sent. attachmentReady false blocks sending and forces the close confirmation. mediaContent is
 * drawn above the text card.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PlaceDraftScreen(
    initial: String,
    onSend: suspend (Double, Double, Int, String) -> Boolean,
    onDismiss: () -> Unit,
    hasAttachment: Boolean = false,
    attachmentReady: Boolean = true,
    mediaContent: @Composable () -> Unit = {}
) {
    // The seed is cut to 2,000 characters, the same limit the text field enforces later, so an
    // over-long initial value cannot bypass it.
    val text = rememberSaveable { mutableStateOf(initial.take(2_000)) }
    // Latitude and longitude stay null until the first selection. Sending needs both, and the map
    // marker is shown only when both are set.
    val lat = rememberSaveable { mutableStateOf<Double?>(null) }
    val lon = rememberSaveable { mutableStateOf<Double?>(null) }
    val selectedLabel = rememberSaveable {
        mutableStateOf(uiText(R.string.copy_b6b96d2ebfbd, "Коснись карты, чтобы выбрать место"))
    }
    // Grows by one on every applied selection. Location requests remember the value they started
    // with, so a fix that arrives after a newer selection can be detected and ignored.
    val selectionEpoch = rememberSaveable { mutableIntStateOf(0) }
    // Opening radius in metres. It starts at 100, one of the four chip values offered below.
    val radius = rememberSaveable { mutableIntStateOf(100) }
    // The saved camera is fed to the map view when it is created and written back from its
    // viewport callback, so the map reopens where it was after recreation.
    val camLat = rememberSaveable { mutableDoubleStateOf(55.0) }
    val camLon = rememberSaveable { mutableDoubleStateOf(60.0) }
    val camZoom = rememberSaveable { mutableDoubleStateOf(3.0) }
    // Holds the selection epoch at the moment "my place" was requested, or null when no request is
    // pending. Because it is saveable, it still holds a value when the permission result is
    // handled.
    val locationRequestEpoch = rememberSaveable { mutableStateOf<Int?>(null) }
    // These flags use remember rather than rememberSaveable, so a recreated screen starts with no
    // error, no locating, no send and no search in progress.
    val error = remember { mutableStateOf<String?>(null) }
    val locating = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    val searchText = rememberSaveable { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<Address>>(emptyList()) }
    // Keeps the running geocoder job so a new search can cancel it, and so that job's finally
    // block can tell whether it is still the newest.
    val searchJob = remember { mutableStateOf<Job?>(null) }
    // Set by the AndroidView factory. It stays null until the map view exists, so every call
    // through it uses a safe call.
    val mapViewRef = remember { mutableStateOf<PlaceMapView?>(null) }
    // When true, the confirmation panel at the end of the dialog is shown instead of closing.
    val confirmClose = remember { mutableStateOf(false) }

    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val uriHandler = LocalUriHandler.current

    // Only the fine-location grant counts. A result with only coarse location granted takes the
    // denied branch and shows the manual-selection hint.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            val epoch = locationRequestEpoch.value
            // Only a request made for the current selection may start locating.
            if (epoch != null && epoch == selectionEpoch.intValue) locating.value = true
            else {
                // A request made before a newer selection is discarded here rather than started.
                // It clears the pending epoch and shows the same hint as a denial.
                locationRequestEpoch.value = null
                error.value = uiText(
                    R.string.copy_f1fd4af0c019,
                    "Можно выбрать место на карте вручную. Для точного «Моего места» разреши геолокацию."
                )
            }
        } else {
            // On denial the pending request is cleared, so a later result cannot start locating.
            locationRequestEpoch.value = null
            error.value = uiText(
                R.string.copy_f1fd4af0c019,
                "Можно выбрать место на карте вручную. Для точного «Моего места» разреши геолокацию."
            )
        }
    }

    // Single entry point for every selection source. It records the point and label, clears the
    // error, cancels any pending or running location request, and optionally moves the camera to
    // the point. Example: with epoch 3, a map tap makes it 4, so a fix requested at 3 is later
    // ignored.
    fun applySelection(point: MapPoint, label: String, centerOnMap: Boolean) {
        val epoch = selectionEpoch.intValue + 1
        selectionEpoch.intValue = epoch
        lat.value = point.latitude
        lon.value = point.longitude
        selectedLabel.value = label
        error.value = null
        locationRequestEpoch.value = null
        // Setting locating to false changes the key of the location effect, which cancels a lookup
        // that is still running.
        locating.value = false
        if (centerOnMap) {
            camLat.doubleValue = point.latitude
            camLon.doubleValue = point.longitude
            camZoom.doubleValue = 16.0
            // Zoom 16 is written to the saved camera first and then pushed to the live view if one
            // exists. Without the view, the saved values are used when the map is next created.
            mapViewRef.value?.viewport(camLat.doubleValue, camLon.doubleValue, camZoom.doubleValue)
        }
    }

    // Runs a geocoder lookup for the trimmed query and publishes up to five results that have
    // coordinates. An empty list or a failure sets an error message instead.
    fun searchPlaces() {
        // Blank queries and searches during a send do nothing, and the previous results stay on
        // screen.
        if (searchText.value.isBlank() || sending.value) return
        keyboard?.hide()
        // Only one search runs at a time. Cancelling the old job makes its late results never
        // land, because the cancellation is rethrown below.
        searchJob.value?.cancel()
        searching.value = true
        error.value = null
        val query = searchText.value.trim()
        searchJob.value = scope.launch {
            try {
                // The geocoder call blocks, so it runs on the IO dispatcher. A null result becomes
                // an empty list.
                val found = withContext(Dispatchers.IO) {
                    Geocoder(context).getFromLocationName(query, 5).orEmpty()
                }
                // Addresses without both coordinates are dropped, because each result button
                // builds a MapPoint from them.
                searchResults.value = found.filter { it.hasLatitude() && it.hasLongitude() }
                if (searchResults.value.isEmpty()) error.value = uiText(
                    R.string.copy_4e327f118a9e,
                    "Место не найдено. Уточни адрес или выбери точку на карте."
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a replaced search neither reports an error nor
                // overwrites newer results.
                throw e
            } catch (e: Exception) {
                error.value = uiText(
                    R.string.copy_27b4274a8686,
                    "Поиск сейчас недоступен. Можно выбрать точку на карте."
                )
            } finally {
                // Only the newest search may clear the flag; a replaced job leaves it to its successor.
                if (searchJob.value === coroutineContext[Job]) searching.value = false
            }
        }
    }

    // Acts as a toggle. While locating, a press stops the lookup. Otherwise it records the current
    // epoch and asks for both location permissions, and locating starts only from the permission
    // callback.
    fun requestMyPlace() {
        if (locating.value) {
            locating.value = false
            locationRequestEpoch.value = null
        } else {
            // Pins the request to the current selection. Any selection made before the fix arrives
            // changes the epoch and voids it.
            locationRequestEpoch.value = selectionEpoch.intValue
            locationLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    // Restarts whenever locating flips or the lifecycle changes. When locating is false it returns
    // at once, so clearing the flag anywhere is how a lookup is stopped.
    LaunchedEffect(locating.value, lifecycle) {
        if (!locating.value) return@LaunchedEffect
        // Read once at start, so the comparison after the fix uses the epoch the request was made
        // for.
        val requestEpoch = locationRequestEpoch.value
        try {
            // The lookup runs only while the screen is resumed. An exception from the block
            // propagates out of repeatOnLifecycle to the catches below.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // A null system service fails here and ends in the generic catch with the
                // unavailable message.
                val manager = context.getSystemService(LocationManager::class.java)!!
                // GPS is tried before the network provider, and disabled providers are skipped.
                // The first non-null cached fix wins, for example a network fix when GPS is on but
                // has none. If no provider yields a fix, the throw leads to the generic error.
                val location = listOf(
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER
                ).filter { manager.isProviderEnabled(it) }
                    .firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
                    ?: throw IllegalStateException()
                // Applies the fix only if nothing was selected since the request. Applying it also
                // clears locating, which ends this effect.
                if (requestEpoch == selectionEpoch.intValue) {
                    applySelection(
                        MapPoint(location.latitude, location.longitude),
                        uiText(R.string.copy_a6e83bbdbad4, "Моё место"),
                        true
                    )
                } else {
                    // A stale fix is dropped without touching the selection. Clearing the flag is
                    // still required so the effect stops.
                    locating.value = false
                }
            }
        } catch (e: TimeoutCancellationException) {
            // This catch must stay ahead of the CancellationException catch. A timeout is a kind
            // of cancellation and would otherwise be rethrown silently.
            error.value = uiText(
                R.string.copy_0efff192980d,
                "Место не определилось. Выбери точку на карте или попробуй ещё раз."
            )
            locating.value = false
        } catch (e: CancellationException) {
            // Cancellation from a key change or leaving composition is rethrown, so it never shows
            // an error or resets state.
            throw e
        } catch (e: Exception) {
            // Reached when there is no fix, no service or a provider error. Selection on the map
            // still works.
            error.value = uiText(R.string.copy_a82a9da8e0a3, "Геолокация недоступна. Выбор на карте работает.")
            locating.value = false
        }
    }

    // Ignored while sending. It closes at once only when there is nothing to lose; otherwise the
    // confirmation panel is shown.
    val closeRequest: () -> Unit = {
        if (!sending.value) {
            // All four conditions must hold to skip the confirmation. For example, a blank text
            // with a map point set still asks, and so does an attachment that is not ready.
            if (text.value.isBlank() && lat.value == null && !hasAttachment && attachmentReady) {
                onDismiss()
            } else {
                confirmClose.value = true
            }
        }
    }

    // Outside taps do not dismiss the dialog. Back and other dismiss requests go through
    // closeRequest. The decor does not fit system windows, so the column below pads for system
    // bars and the keyboard itself.
    Dialog(
        onDismissRequest = closeRequest,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val keyboardVisible = WindowInsets.isImeVisible
        // While the keyboard is showing, the handler is off, so a back press is not routed to
        // closeRequest.
        BackHandler(enabled = !keyboardVisible) { closeRequest() }

        NumberDesign {
            Surface(Modifier.fillMaxSize(), color = numberBackground, contentColor = numberInk) {
                // Insets and keyboard padding come before the scroll, so the whole form can scroll
                // above the keyboard.
                Column(
                    Modifier
                        .fillMaxSize()
                        .safeDrawingPadding()
                        .imePadding()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(
                            onClick = closeRequest,
                            Modifier.semantics { contentDescription = uiText(R.string.copy_1a9fb1f3cf8e, "Назад") },
                            enabled = !sending.value
                        ) {
                            Text("←")
                        }
                        Text(
                            uiText(R.string.copy_59ac86523f91, "Шум на месте"),
                            fontSize = 24.sp, fontFamily = SettingsKitFont
                        )
                    }
                    Text(
                        uiText(R.string.copy_50661a8613d9, "Послание откроется, когда собеседник придёт сюда"),
                        color = SettingsMuted,
                        fontSize = 16.sp
                    )

                    // The map area shrinks from 300 to 220 dp while the keyboard is up. The search
                    // field, zoom buttons and attribution are overlaid inside it.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(if (keyboardVisible) 220.dp else 300.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .testTag("place-map")
                    ) {
                        // The factory runs once per view instance. It publishes the view for
                        // applySelection and the zoom buttons, restores the saved camera, and
                        // wires the tap and viewport callbacks.
                        AndroidView(
                            factory = { viewContext ->
                                PlaceMapView(viewContext).also { view ->
                                    mapViewRef.value = view
                                    view.viewport(camLat.doubleValue, camLon.doubleValue, camZoom.doubleValue)
                                    // Taps during a send are ignored. Tap selections keep the
                                    // camera where the user placed it.
                                    view.onPoint = { point ->
                                        if (!sending.value) applySelection(
                                            point,
                                            uiText(R.string.copy_e6d088ca8ebe, "Точка на карте · выбрано вручную"),
                                            false
                                        )
                                    }
                                    // Every viewport change is mirrored into saveable state, so a
                                    // recreated view restores the camera the user last saw.
                                    view.onViewport = { centerLat, centerLon, zoom ->
                                        camLat.doubleValue = centerLat
                                        camLon.doubleValue = centerLon
                                        camZoom.doubleValue = zoom
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            update = { view ->
                                view.selected = lat.value?.let { pointLat ->
                                    lon.value?.let { pointLon -> MapPoint(pointLat, pointLon) }
                                }
                                view.radiusMeters = radius.intValue
                                view.onPoint = { point ->
                                    if (!sending.value) applySelection(
                                        point,
                                        uiText(R.string.copy_e6d088ca8ebe, "Точка на карте · выбрано вручную"),
                                        false
                                    )
                                }
                            }
                        )

                        // The search field is shown only when a geocoder is present. Otherwise a
                        // hint below the map explains that only tap selection works.
                        if (Geocoder.isPresent()) {
                            OutlinedTextField(
                                value = searchText.value,
                                onValueChange = { searchText.value = it },
                                placeholder = { Text(uiText(R.string.copy_a3bb628f0b94, "Найти место")) },
                                trailingIcon = {
                                    IconButton(
                                        onClick = { searchPlaces() },
                                        modifier = Modifier.semantics {
                                            contentDescription = uiText(R.string.copy_a3bb628f0b94, "Найти место")
                                        },
                                        enabled = !searching.value && !sending.value
                                    ) {
                                        // The search icon turns into a progress strip while a
                                        // search runs, and the button is disabled so a search
                                        // cannot be started twice from it.
                                        if (searching.value) {
                                            SignalTapeProgress(Modifier.size(28.dp, 8.dp))
                                        } else {
                                            Text("⌕", fontSize = 26.sp)
                                        }
                                    }
                                },
                                singleLine = true,
                                enabled = !sending.value,
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                keyboardActions = KeyboardActions(onSearch = { searchPlaces() }),
                                shape = RoundedCornerShape(28.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = numberInk,
                                    unfocusedTextColor = numberInk,
                                    focusedContainerColor = numberPaper,
                                    unfocusedContainerColor = numberPaper,
                                    focusedPlaceholderColor = numberInk,
                                    unfocusedPlaceholderColor = numberInk
                                ),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(8.dp)
                            )
                        }

                        // Zoom and "my place" buttons sit at the bottom end, raised 32 dp so they
                        // stay clear of the attribution text at the bottom start.
                        Column(
                            Modifier
                                .align(Alignment.BottomEnd)
                                .padding(end = 8.dp, bottom = 32.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Step +1 is the zoom-in button and −1 the zoom-out button. The same
                            // sign drives the label, the glyph and the value passed to changeZoom.
                            listOf(1, -1).forEach { step ->
                                FilledIconButton(
                                    onClick = { mapViewRef.value?.changeZoom(step) },
                                    modifier = Modifier
                                        .size(48.dp)
                                        .semantics {
                                            contentDescription = if (step > 0) {
                                                uiText(R.string.copy_a3069360685e, "Приблизить карту")
                                            } else {
                                                uiText(R.string.copy_b07bef322557, "Отдалить карту")
                                            }
                                        },
                                    colors = IconButtonDefaults.filledIconButtonColors(
                                        containerColor = numberPaper,
                                        contentColor = numberInk
                                    )
                                ) {
                                    Text(if (step > 0) "+" else "−", fontSize = 24.sp)
                                }
                            }
                            // The press calls requestMyPlace, so pressing again while locating
                            // cancels the lookup.
                            FilledIconButton(
                                onClick = { requestMyPlace() },
                                modifier = Modifier
                                    .size(48.dp)
                                    .semantics { contentDescription = uiText(R.string.copy_a6e83bbdbad4, "Моё место") },
                                enabled = !sending.value,
                                colors = IconButtonDefaults.filledIconButtonColors(
                                    containerColor = numberPaper,
                                    contentColor = numberInk
                                )
                            ) {
                                if (locating.value) {
                                    SignalTapeProgress(
                                        Modifier.size(28.dp, 8.dp)
                                    )
                                } else {
                                    Text("⌖", fontSize = 30.sp)
                                }
                            }
                        }
                        Text(
                            "© OpenStreetMap contributors",
                            Modifier
                                .align(Alignment.BottomStart)
                                .background(numberPaper)
                                .clickable {
                                    uriHandler.openUri(
                                        "https://www.openstreetmap.org/copyright"
                                    )
                                }
                                .padding(5.dp),
                            color = numberInk,
                            fontSize = 11.sp
                        )
                    }

                    // Choosing a result centers the camera at zoom 16 and clears the list. The
                    // label falls back to a generic text when the address has no first line.
                    searchResults.value.forEach { address ->
                        TextButton(
                            onClick = {
                                applySelection(
                                    MapPoint(address.latitude, address.longitude),
                                    address.getAddressLine(0) ?: uiText(R.string.copy_ebd7daf1aa06, "Точка на карте"),
                                    true
                                )
                                searchResults.value = emptyList()
                            },
                            enabled = !sending.value
                        ) {
                            Text(
                                address.getAddressLine(0) ?: uiText(R.string.copy_ebd7daf1aa06, "Точка на карте"),
                                color = numberInk
                            )
                        }
                    }
                    if (!Geocoder.isPresent()) Text(
                        uiText(
                            R.string.copy_7b092c1b31c4,
                            "Поиск адресов недоступен на этом телефоне. Выбери точку касанием карты."
                        ), fontSize = 13.sp
                    )
                    // Shows the label of the last applied selection, or the initial tap prompt
                    // when nothing is chosen yet.
                    Text(
                        selectedLabel.value,
                        Modifier
                            .fillMaxWidth()
                            .border(1.dp, numberBlue.copy(alpha = 0.65f), RoundedCornerShape(12.dp))
                            .padding(12.dp)
                            .testTag("place-selection"),
                        color = AppAppearance.tokens.chat.accent
                    )
                    Text(
                        uiText(R.string.copy_9cccdebf0509, "Откроется в пределах"),
                        fontSize = 16.sp
                    )
                    // Four fixed radius options. The selected chip also gets a check-mark prefix
                    // in its label.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(50, 100, 250, 500).forEach { value ->
                            FilterChip(
                                selected = radius.intValue == value,
                                onClick = { radius.intValue = value },
                                label = {
                                    Text(
                                        uiText(
                                            R.string.copy_e99fee149a81,
                                            "{0}{1} м",
                                            if (radius.intValue == value) "✓ " else "",
                                            value
                                        )
                                    )
                                },
                                enabled = !sending.value,
                                colors = FilterChipDefaults.filterChipColors(
                                    labelColor = numberInk,
                                    selectedContainerColor = numberBlue,
                                    selectedLabelColor = numberInk
                                ),
                                modifier = Modifier.heightIn(min = 48.dp)
                            )
                        }
                    }
                    // Caller-supplied media is placed between the radius chips and the text card.
                    mediaContent()
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 140.dp)
                            .padding(top = 8.dp)
                    ) {
                        KitPaper("photo/paper-landscape", Modifier.matchParentSize())
                        // An edit that would exceed 2,000 characters is rejected whole rather than
                        // truncated. A paste that would reach 2,001 leaves the old text unchanged.
                        BasicTextField(
                            value = text.value,
                            onValueChange = { if (it.length <= 2_000) text.value = it },
                            enabled = !sending.value,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 120.dp)
                                .padding(18.dp)
                                .testTag("place-text"),
                            textStyle = TextStyle(
                                color = numberInk,
                                fontSize = 18.sp,
                                fontFamily = uzelMessageFontFamily
                            ),
                            cursorBrush = SolidColor(AppAppearance.tokens.chat.accent),
                            decorationBox = { field ->
                                if (text.value.isEmpty()) Text(
                                    uiText(R.string.copy_09946fb685b1, "Оставь здесь пару слов…"),
                                    color = SettingsMuted, fontSize = 18.sp
                                )
                                field()
                            }
                        )
                        // Small fixed-color strip drawn on top of the card's upper edge, lifted 6
                        // dp above it.
                        Box(
                            Modifier
                                .align(Alignment.TopCenter)
                                .offset(y = (-6).dp)
                                .size(40.dp, 14.dp)
                                .background(Color(0xFFB6A47D))
                        )
                    }

                    if (hasAttachment) {
                        Text(
                            uiText(
                                R.string.delivery_place_app_only,
                                "Послания с фото или голосом пока доступны только в приложении."
                            ),
                            Modifier.testTag("place-app-only"),
                            color = numberInk,
                            fontSize = 13.sp
                        )
                    }
                    // At most one error is shown, the latest. Each new selection, search or send
                    // clears it first.
                    error.value?.let {
                        Text(
                            it,
                            color = AppAppearance.tokens.error,
                            fontSize = 14.sp
                        )
                    }
                    // Example: a point is set, the text is blank and there is no attachment, so
                    // sending is off. Adding an attachment that is ready turns it on. The text is
                    // checked for blank but sent untrimmed.
                    val canSend = !sending.value &&
                        attachmentReady &&
                        lat.value != null &&
                        lon.value != null &&
                        (text.value.isNotBlank() || hasAttachment)
                    // On send, the flag is raised before launching, so a second tap cannot start
                    // another send. The coordinates are read again inside the coroutine, so null
                    // values skip onSend.
                    Button(
                        onClick = {
                            sending.value = true
                            error.value = null
                            keyboard?.hide()
                            scope.launch {
                                try {
                                    val pointLat = lat.value
                                    val pointLon = lon.value
                                    // The dialog closes only when onSend returns true. With false,
                                    // the draft stays open for another try.
                                    if (pointLat != null && pointLon != null &&
                                        onSend(pointLat, pointLon, radius.intValue, text.value)
                                    ) onDismiss()
                                } finally {
                                    // Runs on success, failure and cancellation alike, so controls
                                    // never stay locked after onSend ends.
                                    sending.value = false
                                }
                            }
                        },
                        enabled = canSend,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .testTag("place-send"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AppAppearance.tokens.chat.accent,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        )
                    ) {
                        // The label follows the sending flag, which is set for the whole onSend
                        // call.
                        Text(
                            if (sending.value) uiText(R.string.copy_37449b71a3ec, "Сохраняем послание…")
                            else uiText(R.string.copy_bf3a4279017b, "✉  Оставить послание"),
                            fontSize = 18.sp
                        )
                    }
                }
            }
        }
        // The confirmation panel is drawn inside the dialog's own window, after the form, so it
        // appears above it.
        if (confirmClose.value) {
            ShumPanelDialog(
                uiText(R.string.copy_948264588d3c, "Закрыть послание?"),
                { confirmClose.value = false }
            ) {
                Text(
                    uiText(R.string.copy_23aae2794f8f, "Черновик и его вложение будут удалены"),
                    color = numberInk
                )
                // Both buttons hide the panel. Only the destructive one also calls onDismiss,
                // which discards the draft.
                ShumButton(uiText(R.string.copy_a42aee58d60a, "Продолжить"), { confirmClose.value = false })
                ShumButton(
                    uiText(R.string.copy_26d20ae170e1, "Удалить черновик"),
                    { confirmClose.value = false; onDismiss() },
                    destructive = true
                )
            }
        }
    }
}

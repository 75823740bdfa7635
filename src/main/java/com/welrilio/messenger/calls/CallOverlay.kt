/*
 * Renders the in-call UI from the `AudioCalls` state flows as a full-screen `Dialog`, a plain
 * `Box` inside a hosting video window, a minimized bar, or nothing at all. `CallOverlay` reads the
 * current call, expansion, recording and video-window flags from `calls`. It then chooses between
 * a live video pane with toggleable controls and the `PunkCallCard`, and routes each button back
 * to `calls` or to the caller's callbacks. A call that ends without a connection issue fades out,
 * is dismissed and returns the user to its chat. `VisibleVideoCall` tells `calls` whether video is
 * on screen while the lifecycle is resumed and keeps the screen awake meanwhile.
 */
package com.welrilio.messenger.calls

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.ui.AppSystemBars
import com.welrilio.messenger.ui.CallKitFont
import kotlinx.coroutines.delay

/**
 * Shared call-screen palette; internal visibility lets the rest of the module reuse these colors.
 */
internal val CallPaper = Color(0xFFF1E7CA)
internal val CallInk = Color(0xFF111310)
internal val CallLime = Color(0xFFAAD39A)
internal val CallRed = Color(0xFFD7513D)

/**
 * `requestedAnswer` holds a call id to answer automatically and `consumed` clears it;
 * `videoWindow` true means this instance is drawn inside a separate window instead of its own
 * `Dialog`.
 */
@Composable
internal fun CallOverlay(
    calls: AudioCalls,
    onAccept: (Boolean) -> Unit,
    requestedAnswer: String?,
    consumed: () -> Unit,
    allowRetry: Boolean = true,
    retry: ((CallUi) -> Unit)? = null,
    onReturnChat: (String) -> Unit = {},
    onMinimized: (() -> Unit)? = null,
    showMini: Boolean = true,
    onCameraRequest: () -> Unit = {},
    touchSessionChat: String? = null,
    onTouch: ((String, String) -> Unit)? = null,
    videoWindow: Boolean = false
) {
    // While a video window hosts the call, every non-window instance draws nothing, so the call UI
    // appears only once.
    val isVideoWindowOpen by calls.videoWindowHosted.collectAsStateWithLifecycle()
    if (isVideoWindowOpen && !videoWindow) return
    val recording by calls.recording.collectAsStateWithLifecycle()
    // Recording starts only from this callback once storage permission is granted; a denial
    // changes nothing.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) calls.toggleRecording()
    }
    val current by calls.state.collectAsStateWithLifecycle()
    val expanded by calls.expanded.collectAsStateWithLifecycle()
    // With no current call nothing is drawn and the composables below are skipped.
    val call = current ?: return
    // Any of the four flags switches to video mode: an audio call whose remote side turns on a
    // camera has `video.remote` true and gets the video layout.
    val isVideoMode = call.videoCall || call.cameraWanted || call.video.local || call.video.remote
    // Keyed by call id, so each new call starts with the header and controls shown; tapping the
    // video flips this flag.
    var isFullScreenVideo by rememberSaveable(call.id) { mutableStateOf(true) }
    val previewPosition = rememberSaveable(call.id, saver = VideoPreviewPosition.saver) { VideoPreviewPosition() }
    val latestReturnChat = rememberUpdatedState(onReturnChat)
    // Runs from 0 to 1 and is drawn as alpha 1 − value, so 1 means fully faded.
    val fadeOut = remember(call.id) { Animatable(0f) }
    val context = LocalContext.current
    // Read once per composition lifetime: an animator duration scale of 0 disables the fade and
    // uses a plain delay.
    val animations = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) > 0f
    }
    // When a call stops being live with no connection issue, it waits 450 ms and then fades for
    // 550 ms, or just waits 1000 ms without animations. A call with a connection issue stays on
    // screen so its retry buttons remain usable.
    LaunchedEffect(call.id, call.live) {
        if (call.live || call.connectionIssue != null) return@LaunchedEffect
        if (animations) {
            delay(450)
            fadeOut.animateTo(1f, tween(550, easing = FastOutLinearInEasing))
        } else delay(1_000)
        // Only dismisses if the same call is still current, so a call started during the fade is
        // left alone.
        if (calls.state.value?.id == call.id) {
            calls.dismiss()
            latestReturnChat.value(call.chat)
        }
    }
    // Auto-answer fires only when the requested id matches and the call is still in its incoming
    // stage. `consumed` is called after expanding so the request does not fire again. Audio calls
    // are accepted as audio; video calls are only expanded and left for the user to accept.
    LaunchedEffect(requestedAnswer, call.id, call.stage) {
        if (requestedAnswer == call.id && call.stage == "Входящий звонок") {
            calls.expand()
            consumed()
            if (!call.videoCall) onAccept(false)
        }
    }
    // Remembered so the same lambda instance is reused across recompositions for the header, the
    // card and the back handler.
    val minimize: () -> Unit = remember(calls, onMinimized) {
        {
            calls.minimize()
            onMinimized?.invoke()
        }
    }

    // When collapsed, the mini bar appears only for a live call with `showMini` set; otherwise the
    // overlay draws nothing.
    if (!expanded) {
        if (showMini && call.live) {
            MinimizedCall(
                call.name,
                calls::expand,
                calls::end,
                call.id,
                calls.videoMedia,
                call.video.remote,
                isVideoMode
            )
        }
        return
    }
    // Shared body for both hosts chosen at the bottom; the video branch needs a live call with
    // ready video that is past the incoming stage.
    val renderCaller: @Composable () -> Unit = {
        AppSystemBars(true)
        VisibleVideoCall(calls, call)
        if (isVideoMode && call.live && call.video.ready && call.stage != "Входящий звонок") {
            // Tapping the video toggles the controls; while they are hidden the
            // only thing drawn over the feed is a rec indicator while recording.
            BoxWithConstraints(
                Modifier.fillMaxSize().background(CallInk).testTag("call-fullscreen")
            ) {
                // The pane fills the screen and a tap anywhere on it toggles the header and
                // controls.
                CallVideoPane(
                    calls, call,
                    Modifier.fillMaxSize().clickable { isFullScreenVideo = !isFullScreenVideo },
                    previewPosition,
                    edgeToEdge = true
                )
                // With the controls hidden, the REC mark sits in the corner; with them shown, it
                // moves into the header column below.
                if (recording.active && !isFullScreenVideo) {
                    Text("● REC", Modifier.align(Alignment.TopStart).statusBarsPadding().padding(18.dp), color = CallRed)
                }
                if (isFullScreenVideo) {
                    Column(
                        Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth()
                            .background(CallBackdrop.copy(alpha = 0.7f))
                            .statusBarsPadding()
                            .padding(horizontal = 16.dp, vertical = 6.dp)
                    ) {
                        // Header with minimize and recording, the caller name
                        // and the recording hint.
                        CallHeader(
                            call,
                            minimize,
                            {
                                // On Android 9 and older, saving to the gallery needs
                                // `WRITE_EXTERNAL_STORAGE`; if it is missing the permission is
                                // requested first. On newer versions recording toggles directly,
                                // and the button stays disabled while a recording is still saving.
                                val recordingPermission =
                                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                                        ContextCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        ) != PackageManager.PERMISSION_GRANTED
                                if (recordingPermission) {
                                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                } else calls.toggleRecording()
                            },
                            if (recording.active) {
                                uiText(R.string.copy_e3943350b345, "Остановить запись разговора")
                            } else {
                                uiText(R.string.copy_d94dd09ec152, "Записать разговор в галерею")
                            },
                            !recording.saving
                        )
                        Text(
                            call.name,
                            Modifier.fillMaxWidth().padding(bottom = 6.dp),
                            color = CallPaper,
                            fontFamily = CallKitFont,
                            textAlign = TextAlign.Center,
                            maxLines = 1
                        )
                        if (recording.active) {
                            Text("● REC", Modifier.align(Alignment.CenterHorizontally), color = CallRed)
                        }
                    }

                    // Controls are capped at 560 dp wide and 55% of the height, and scroll when
                    // taller: on an 800 dp tall screen they get at most 440 dp.
                    Column(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .widthIn(max = 560.dp)
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .heightIn(max = maxHeight * 0.55f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 10.dp)
                    ) {
                        val microphone = calls::mute
                        val audioRoute = calls::cycleAudioRoute
                        val hangUp = calls::end
                        // If the camera is wanted it is turned off directly; otherwise the request
                        // is handed to `onCameraRequest`.
                        val camera = remember(call, calls, onCameraRequest) {
                            { if (call.cameraWanted) calls.camera(false) else onCameraRequest() }
                        }
                        // Null when no `onTouch` is given; the last panel argument is true only
                        // when the active touch session belongs to this call's chat.
                        val touches = onTouch?.let { remember(call, it) { { it(call.chat, call.name) } } }
                        CallControlsPanel(call, microphone, audioRoute, hangUp, camera, touches, touchSessionChat == call.chat)
                        if (recording.saving) Text(uiText(R.string.copy_9c27c381dd8b, "Сохраняем…"), color = CallPaper, style = MaterialTheme.typography.labelSmall)
                        recording.notice?.let { Text(it, color = CallPaper, style = MaterialTheme.typography.labelSmall) }
                        VideoProtectionLabel(call.mediaRoute)
                    }
                }
            }
        } else {
            // Card path for audio calls, incoming calls, and video calls whose video is not yet
            // ready or not live; the graphics layer applies the fade-out.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = 1f - fadeOut.value }
                    .testTag("call-screen")
            ) {
                val touchDashboard = onTouch?.let {
                    remember(call, it) { { it(call.chat, call.name) } }
                }
                // Every card action first checks that `calls` still holds this call id, so taps on
                // a fading or stale card cannot act on a newer call.
                PunkCallCard(
                    call,
                    remember(calls, call, onAccept) { { if (calls.state.value?.id == call.id) onAccept(call.videoCall) } },
                    remember(calls, call) { { if (calls.state.value?.id == call.id) calls.end() } },
                    remember(calls, call) { { if (calls.state.value?.id == call.id) calls.mute() } },
                    remember(calls, call) { { if (calls.state.value?.id == call.id) calls.cycleAudioRoute() } },
                    remember(calls, call, latestReturnChat) {
                        { if (calls.state.value?.id == call.id) { calls.dismiss(); latestReturnChat.value(call.chat) } }
                    },
                    if (allowRetry) {
                        // If `retry` is non-null, its call returns `Unit`, which is not null, so
                        // `start` is skipped; `start` runs only when no `retry` callback was
                        // given.
                        remember(calls, call, retry) {
                            { if (calls.state.value?.id == call.id) {
                                retry?.invoke(call) ?: calls.start(call.chat, call.name, call.videoCall, call.connectionMode)
                            } }
                        }
                    } else null,
                    minimize,
                    if (allowRetry && call.connectionIssue != null && call.connectionMode == CallConnectionMode.DIRECT) {
                        // Offered only after a direct connection reported an issue; it retries the
                        // same call with its mode switched to `RELAY`.
                        remember(calls, call, retry) {
                            {
                                if (calls.state.value?.id == call.id) {
                                    val relay = call.copy(connectionMode = CallConnectionMode.RELAY)
                                    retry?.invoke(relay) ?: calls.start(relay.chat, relay.name, relay.videoCall, CallConnectionMode.RELAY)
                                }
                            }
                        }
                    } else null,
                    remember(calls, call, onAccept) { { if (calls.state.value?.id == call.id) onAccept(false) } },
                    remember(calls, call, onCameraRequest) {
                        { if (calls.state.value?.id == call.id) if (call.cameraWanted) calls.camera(false) else onCameraRequest() }
                    },
                    touchSessionChat == call.chat,
                    null,
                    null,
                    touchDashboard
                )
            }
        }
    }
    // Back press minimizes a live call, or dismisses an ended one and returns to its chat. Outside
    // taps are ignored. `decorFitsSystemWindows = false` lets the UI draw under the system bars,
    // which the status and navigation bar paddings above offset.
    if (videoWindow) Box(Modifier.fillMaxSize()) { renderCaller() }
    else Dialog(
        onDismissRequest = {
            if (call.live) minimize() else {
                calls.dismiss()
                latestReturnChat.value(call.chat)
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        ),
        content = renderCaller
    )
}

/**
 * Joins the route label and the encryption note with a middle dot, or shows the note alone when
 * the route or its label is null.
 */
@Composable
internal fun VideoProtectionLabel(route: CallMediaRoute? = null) {
    Text(
        listOfNotNull(route?.label, uiText(R.string.copy_b7a80434d9c4, "видео зашифровано")).joinToString(" · "),
        Modifier.fillMaxWidth().padding(4.dp).testTag("video-encrypted-label"),
        color = CallPaper.copy(alpha = 0.8f),
        fontSize = 10.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Reports video visibility for one call and keeps the screen awake only while a live video call is
 * shown in a resumed lifecycle.
 */
@Composable
internal fun VisibleVideoCall(calls: AudioCalls, call: CallUi) {
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val hasVideo = call.live && (call.videoCall || call.video.local || call.video.remote)
    DisposableEffect(call.id, lifecycle, view, hasVideo) {
        // A fresh identity object per effect run, passed with every `videoVisible` report,
        // including the final false at dispose.
        val token = Any()
        fun update() {
            val resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            view.keepScreenOn = hasVideo && resumed
            calls.videoVisible(token, hasVideo && resumed)
        }
        // Lifecycle events re-run `update`, so pausing the screen reports false and resuming
        // reports true again.
        val observer = LifecycleEventObserver { _, _ -> update() }
        lifecycle.addObserver(observer)
        update()
        // Clears screen-on and reports false whenever a key changes or the composable leaves
        // composition, so the screen is never left held awake.
        onDispose {
            lifecycle.removeObserver(observer)
            view.keepScreenOn = false
            calls.videoVisible(token, false)
        }
    }
}

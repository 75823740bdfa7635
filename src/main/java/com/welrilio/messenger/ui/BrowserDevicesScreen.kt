/*
 * Shows the screen for managing browsers linked to the messenger: it lists linked devices, scans a
 * QR code to link a new browser or to send chat history to one that is still linked, and confirms
 * revoking a device. All screen state lives in remembered Compose variables, and one when-chain
 * picks a single mode to show: scanning, connecting, history review, history sent, revoke
 * confirmation, or the device list. Every network call goes through the local run helper, which
 * runs one action at a time and turns failures into an error message with a matching Retry or
 * Cancel button. The QR camera composable wraps a BarcodeView tied to the lifecycle and hands one
 * decoded text to the screen per scan.
 */
package com.welrilio.messenger.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.BrowserHistoryFailure
import com.welrilio.messenger.network.BrowserHistoryPhase
import com.welrilio.messenger.network.BrowserHistoryReview
import com.welrilio.messenger.network.BrowserHistorySent
import com.welrilio.messenger.network.BrowserLinkActions
import com.welrilio.messenger.network.BrowserLinkPendingApprovalException
import com.welrilio.messenger.network.BrowserLinkedDevice
import com.welrilio.messenger.network.TransportException
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Looks up a link-screen string by resource id through uiText.
 */
fun linkText(@StringRes id: Int): String = uiText(id, "")

// Reviews the scanned code and approves it, then confirms the new link with a toast.
private suspend fun BrowserLinkActions.link(context: Context, code: String) {
    // The review runs before the approval, so if review throws, nothing is approved and no toast
    // appears. The exception reaches the caller's run block, which turns it into the error text.
    approve(review(code))
    Toast.makeText(context, linkText(R.string.link_connected), Toast.LENGTH_SHORT).show()
}

/**
 * The scanner slot lets a caller replace the camera; it receives the callback for decoded text.
 * onBack is called after a successful link, and when back has nothing else on this screen to
 * close.
 */
@Composable
fun BrowserDevicesScreen(
    actions: BrowserLinkActions,
    onBack: () -> Unit,
    scanner: @Composable (onCode: (String) -> Unit) -> Unit = { BrowserQrCamera(it) },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty and is filled by the first load in the LaunchedEffect below, then reloaded
    // after a revoke or after cancelling a pending approval.
    var devices by remember { mutableStateOf<List<BrowserLinkedDevice>>(emptyList()) }
    // Ticks until the last linked device expires.
    val now = rememberWallClock(devices.maxOfOrNull { it.expiresAt })
    // A device counts as active only while expiresAt is strictly greater than now; with expiresAt
    // 1000 and now 1000 it is already expired.
    val anyActive = devices.any { it.expiresAt > now }
    var scanning by remember { mutableStateOf(false) }
    // Generation counter for scans. startScan and backing out of a scan both increment it, so a
    // scanner callback that captured an older value is ignored.
    var scanAttempt by remember { mutableIntStateOf(0) }
    // Stays true after the scan ends, until the review is cancelled or the sent card is dismissed.
    // run's error mapping and the Retry button both read it.
    var historyScan by remember { mutableStateOf(false) }
    var historyReview by remember { mutableStateOf<BrowserHistoryReview?>(null) }
    var historySent by remember { mutableStateOf<BrowserHistorySent?>(null) }
    var connecting by remember { mutableStateOf(false) }
    // Set during a link attempt and cleared only after success or after cancelling a pending
    // approval. While it is set after a failure, Retry starts a new scan instead of reloading the
    // list.
    var rescanOnRetry by remember { mutableStateOf(false) }
    // Device whose revoke confirmation card is shown; null shows the normal list.
    var revokeDevice by remember { mutableStateOf<BrowserLinkedDevice?>(null) }
    // True while a run block executes; buttons are disabled and extra run calls are dropped.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Device id taken from BrowserLinkPendingApprovalException. While it is set, both scan buttons
    // are disabled and a cancel button is shown. Any later successful run block clears it.
    var pendingApproval by remember { mutableStateOf<String?>(null) }

    // Reads System.currentTimeMillis instead of now, so the active check uses the current time,
    // not the last clock tick.
    fun startScan(forHistory: Boolean) {
        // A history transfer needs a browser that is still linked.
        if (forHistory && devices.none { it.expiresAt > System.currentTimeMillis() }) return
        // Bumping the counter makes callbacks from any earlier scanner composition fail their
        // attempt check.
        scanAttempt += 1
        scanning = true
        historyScan = forHistory
        error = null
    }

    // Runs one action at a time and turns its failure into a message.
    fun run(block: suspend () -> Unit) {
        // A second action started while one runs is dropped, not queued.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
                // Cleared only after a block succeeds, so even a plain list reload removes the
                // pending approval prompt.
                pendingApproval = null
            } catch (expected: CancellationException) {
                // Rethrown so that leaving the composition cancels the coroutine quietly instead
                // of showing an error.
                throw expected
            } catch (caught: Exception) {
                if (caught is BrowserLinkPendingApprovalException) {
                    // This exception still falls through to the message mapping below, so the
                    // pending prompt and an error text show together.
                    pendingApproval = caught.deviceId
                }
                // The first matching branch wins. A BrowserHistoryFailure whose message is
                // history_range_too_large gets the too-large text, not its phase text. A 404
                // TransportException during a history scan gets the generic history text, because
                // the historyScan check comes first.
                val message = when {
                    caught.message == "history_range_too_large" || caught.cause?.message == "history_range_too_large" ->
                        R.string.link_history_too_large

                    caught is BrowserHistoryFailure -> when (caught.phase) {
                        BrowserHistoryPhase.REVIEW -> R.string.link_history_review_failed
                        BrowserHistoryPhase.PREPARE -> R.string.link_history_prepare_failed
                        BrowserHistoryPhase.UPLOAD -> R.string.link_history_upload_failed
                    }

                    // historyScan is still true here while a history review or send runs, since it
                    // is reset only when the user dismisses those cards.
                    historyScan || historyReview != null -> R.string.link_history_failed
                    // A 404 from the transport during linking is reported as an unavailable code,
                    // not as a generic failure.
                    caught is TransportException && caught.httpStatus == 404 -> R.string.link_unavailable
                    // requireNotNull failures, and presumably bad codes, arrive as
                    // IllegalArgumentException and show the invalid-QR text.
                    caught is IllegalArgumentException -> R.string.link_invalid_qr
                    else -> R.string.link_failed
                }
                error = linkText(message)
            } finally {
                // Runs on success, failure and cancellation, so busy never stays stuck.
                busy = false
            }
        }
    }

    // Closes the innermost open mode first, in the same priority order the body uses to pick what
    // to show, and leaves the screen only when nothing is open.
    fun back() {
        when {
            scanning -> {
                // The bump makes a code that arrives from the closing camera fail the attempt
                // check.
                scanAttempt += 1
                scanning = false
            }
            historyReview != null -> {
                // Drops the review held by historyActions as well as the local copy, just as the
                // Cancel button does.
                actions.historyActions?.discardHistoryReview()
                historyReview = null
                historyScan = false
                error = null
            }
            historySent != null -> {
                historySent = null
                historyScan = false
            }
            revokeDevice != null -> revokeDevice = null
            else -> onBack()
        }
    }

    // onDispose also runs when actions changes, so a held history review is discarded on key
    // change as well as when the screen leaves composition.
    DisposableEffect(actions) {
        onDispose { actions.historyActions?.discardHistoryReview() }
    }
    LaunchedEffect(actions) {
        // The first load goes through run, so a failure shows an error with a Retry button that
        // reloads the list.
        run { devices = actions.load() }
    }
    // System back is always intercepted here, so the host only sees it through onBack in the last
    // branch of back.
    BackHandler { back() }
    NumberDesign {
        Column(
            Modifier.fillMaxSize().background(numberBackground).navigationBarsPadding().testTag("browser-devices"),
        ) {
            Row(
                Modifier.fillMaxWidth().background(numberPaper).statusBarsPadding().padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = ::back, modifier = Modifier.testTag("browser-devices-back")) { Text("←") }
                Text(
                    linkText(R.string.link_title),
                    color = numberInk,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            HorizontalDivider(thickness = 1.5.dp, color = numberInk)
            // weight fills the space under the header. widthIn caps the column at 520dp and
            // centers it on wide screens.
            Column(
                Modifier.weight(1f).widthIn(max = 520.dp).fillMaxWidth().align(Alignment.CenterHorizontally)
                    .verticalScroll(rememberScrollState()).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Exactly one mode is shown. connecting cannot show together with scanning,
                // because scanning is set false before the link starts.
                when {
                    scanning -> {
                        // Captured at composition; the callback compares it with the current
                        // counter when a code arrives.
                        val attempt = scanAttempt
                        Text(
                            linkText(if (historyScan) R.string.link_history_scan_hint else R.string.link_scan_hint),
                            color = numberInk,
                        )
                        if (!historyScan) {
                            Text(actions.origin, color = numberInk, fontSize = 14.sp)
                        }
                        scanner { code ->
                            // Ignore codes from a stale scan or while another action runs.
                            if (scanning && !busy && attempt == scanAttempt) {
                                // Clearing scanning first removes the scanner from composition.
                                // The mode is captured before run because the block runs later.
                                scanning = false
                                val forHistory = historyScan
                                run {
                                    if (forHistory) {
                                        // If historyActions is null, requireNotNull throws
                                        // IllegalArgumentException, and run reports it as the
                                        // generic history failure.
                                        historyReview = requireNotNull(actions.historyActions).reviewHistory(code)
                                    } else {
                                        connecting = true
                                        // Set before linking and left true if link throws, so
                                        // Retry rescans; the finally resets only connecting.
                                        rescanOnRetry = true
                                        try {
                                            actions.link(context, code)
                                        } finally {
                                            connecting = false
                                        }
                                        rescanOnRetry = false
                                        // On success the screen closes at once; the toast from
                                        // link confirms the link.
                                        onBack()
                                    }
                                }
                            }
                        }
                    }
                    connecting -> Text(linkText(R.string.link_connecting), color = numberInk)
                    historyReview != null -> {
                        val review = requireNotNull(historyReview)
                        // The formatter is remembered for as long as this branch stays composed;
                        // it uses the default locale's medium date and short time.
                        val format = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
                        SettingsCard {
                            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text(linkText(R.string.link_history_confirm), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                                Text(
                                    review.contact,
                                    modifier = Modifier.testTag("history-review-contact"),
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(review.browser.ifBlank { linkText(R.string.link_browser) })
                                Text(review.origin, fontSize = 14.sp)
                                // from and to are epoch milliseconds, shown as a range joined by
                                // an em dash.
                                Text(format.format(Date(review.from)) + " \u2014 " + format.format(Date(review.to)))
                                Text(linkText(R.string.link_history_limits))
                                ShumSettingsButton(
                                    onClick = {
                                        run {
                                            // historyReview is cleared only after sendHistory
                                            // returns, so on failure the review stays on screen
                                            // with the error and no Retry button.
                                            historySent = requireNotNull(actions.historyActions).sendHistory(review)
                                            historyReview = null
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth().testTag("history-send"),
                                    enabled = !busy,
                                ) { Text(linkText(R.string.link_history_send)) }
                                // Does the same as back for an open review: discards the held
                                // review and returns to the list.
                                ShumSettingsButton(
                                    {
                                        actions.historyActions?.discardHistoryReview()
                                        historyReview = null
                                        historyScan = false
                                        error = null
                                    },
                                    Modifier.fillMaxWidth(),
                                    !busy,
                                    true,
                                ) { Text(linkText(R.string.link_cancel)) }
                            }
                        }
                    }
                    historySent != null -> {
                        val sent = requireNotNull(historySent)
                        SettingsCard {
                            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text(
                                    linkText(R.string.link_history_sent),
                                    modifier = Modifier.testTag("history-sent"),
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                // Fills the result string's format slots with the sent message
                                // count and the omitted count, using the default locale.
                                Text(String.format(linkText(R.string.link_history_result), sent.messages, sent.omitted))
                                Text(linkText(R.string.link_history_receive_hint))
                                ShumSettingsButton(
                                    onClick = {
                                        historySent = null
                                        historyScan = false
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text(linkText(R.string.link_done)) }
                            }
                        }
                    }
                    revokeDevice != null -> {
                        val device = requireNotNull(revokeDevice)
                        SettingsCard {
                            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text(linkText(R.string.link_revoke_title), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                                Text(device.label.ifBlank { linkText(R.string.link_browser) })
                                Text(linkText(R.string.link_revoke_hint))
                                ShumSettingsButton(
                                    onClick = {
                                        run {
                                            // The list is reloaded after the revoke. revokeDevice
                                            // is cleared only when both calls succeed, so on
                                            // failure the confirmation stays with the error.
                                            actions.revoke(device)
                                            devices = actions.load()
                                            revokeDevice = null
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth().testTag("browser-confirm-revoke"),
                                    enabled = !busy,
                                ) { Text(linkText(R.string.link_revoke)) }
                                ShumSettingsButton(
                                    { revokeDevice = null },
                                    Modifier.fillMaxWidth(),
                                    !busy,
                                    true,
                                ) { Text(linkText(R.string.link_cancel)) }
                            }
                        }
                    }
                    else -> {
                        SettingsCard {
                            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text(linkText(R.string.link_intro))
                                // Disabled while an approval is pending, so a second link cannot
                                // start before the first is resolved or cancelled.
                                ShumSettingsButton(
                                    onClick = { startScan(false) },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("browser-scan"),
                                    enabled = !busy && pendingApproval == null,
                                ) { Text(linkText(R.string.link_scan)) }
                                if (actions.historyActions != null) {
                                    // Enabled only while some device is active by the ticking
                                    // clock; startScan checks again against the current time.
                                    ShumSettingsButton(
                                        { startScan(true) },
                                        Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("history-scan"),
                                        !busy && pendingApproval == null && anyActive,
                                        true,
                                    ) { Text(linkText(R.string.link_history_scan)) }
                                    // Explains the disabled history button, but not while a load
                                    // that might change the answer is running.
                                    if (!anyActive && !busy) {
                                        Text(
                                            linkText(R.string.link_history_connect_first),
                                            color = SettingsMuted,
                                            fontSize = 14.sp,
                                        )
                                    }
                                }
                            }
                        }
                        // Hidden while loading or after an error, so a failed load is not shown as
                        // an empty list.
                        if (devices.isEmpty() && !busy && error == null) {
                            Text(linkText(R.string.link_empty), color = numberInk)
                        }
                        devices.forEach { device ->
                            SettingsCard {
                                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            device.label.ifBlank { linkText(R.string.link_browser) },
                                            fontSize = 18.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                        Text(
                                            buildString {
                                                // Shows at most the first eight characters of the
                                                // id, or all of a shorter one. Locale.ROOT keeps
                                                // uppercasing the same in every device locale.
                                                append(device.id.take(8).uppercase(Locale.ROOT))
                                                // createdAt may be null; then the separator and date
                                                // are left out.
                                                device.createdAt?.let {
                                                    append(" \u00b7 ")
                                                    append(
                                                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                                                            .format(Date(it)),
                                                    )
                                                }
                                            },
                                            color = SettingsMuted,
                                            fontSize = 12.sp,
                                        )
                                        Text(
                                            linkText(
                                                if (device.expiresAt > System.currentTimeMillis()) {
                                                    R.string.link_active
                                                } else {
                                                    R.string.link_expired
                                                },
                                            ),
                                            fontSize = 14.sp,
                                        )
                                    }
                                    ShumSettingsButton(
                                        { revokeDevice = device },
                                        Modifier.testTag("browser-revoke-" + device.id),
                                        !busy,
                                        true,
                                    ) { Text(linkText(R.string.link_revoke)) }
                                }
                            }
                        }
                    }
                }
                // Shown below whichever mode is active while any run block executes.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().testTag("browser-busy"))
                error?.let { message ->
                    Text(message, modifier = Modifier.testTag("browser-error"), color = MaterialTheme.colorScheme.error)
                    // Retry is hidden when the pending, revoke or review cards are open, since
                    // they have their own buttons.
                    if (pendingApproval == null && revokeDevice == null && historyReview == null) {
                        ShumSettingsButton(
                            onClick = {
                                if (!historyScan && !rescanOnRetry) {
                                    run { devices = actions.load() }
                                } else {
                                    startScan(historyScan)
                                }
                            },
                            enabled = !busy,
                            secondary = true,
                        ) { Text(linkText(R.string.link_retry)) }
                    }
                }
                pendingApproval?.let { deviceId ->
                    Text(linkText(R.string.link_cancel_pending_hint), color = numberInk)
                    ShumSettingsButton(
                        {
                            run {
                                // After cancelling, rescanOnRetry is cleared and the list
                                // reloaded. If all succeed, run clears pendingApproval and the
                                // scan buttons come back.
                                actions.cancelPendingApproval(deviceId)
                                rescanOnRetry = false
                                devices = actions.load()
                            }
                        },
                        Modifier.fillMaxWidth().testTag("browser-cancel-pending"),
                        !busy,
                        true,
                    ) { Text(linkText(R.string.link_cancel)) }
                }
            }
        }
    }
}

/**
 * Asks for camera permission when it is missing, then shows a BarcodeView that decodes QR codes
 * only. It passes the first decoded text to onCode, reports preview start and stop through
 * onPreviewChanged, and shows an error text if the camera fails.
 */
@Composable
fun BrowserQrCamera(onCode: (String) -> Unit, onPreviewChanged: (Boolean) -> Unit = {}) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect below is keyed only on view and lifecycle, so callbacks read the latest lambdas
    // without restarting the camera.
    val currentOnCode by rememberUpdatedState(onCode)
    val currentOnPreviewChanged by rememberUpdatedState(onPreviewChanged)

    // Checked again on every resume, since permission can change while the app is away.
    fun granted() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    var permitted by remember { mutableStateOf(granted()) }
    var failed by remember { mutableStateOf(false) }
    // A grant sets permitted, which recomposes this composable into the camera branch.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permitted = it }
    if (!permitted) {
        Text(linkText(R.string.link_camera_hint), color = numberInk)
        ShumSettingsButton(
            onClick = { permission.launch(Manifest.permission.CAMERA) },
            modifier = Modifier.testTag("browser-camera-permission"),
            secondary = true,
        ) { Text(linkText(R.string.link_grant_camera)) }
        // Nothing below runs until permission is granted: no view is created and no effect is
        // registered.
        return
    }
    // One BarcodeView per context, reused across recompositions and handed to AndroidView.
    val view = remember(context) {
        BarcodeView(context).apply {
            decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        }
    }
    DisposableEffect(view, lifecycle) {
        // Local to this effect run, so a restarted effect begins with a fresh flag.
        var decoded = false
        view.decodeSingle(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                if (decoded) return
                decoded = true
                // The guard keeps a second result from being delivered. Pausing stops the preview
                // before the text reaches the caller.
                view.pause()
                currentOnCode(result.text)
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) = Unit
        })
        view.addStateListener(object : CameraPreview.StateListener {
            override fun previewSized() = Unit
            override fun previewStarted() {
                currentOnPreviewChanged(true)
            }

            override fun previewStopped() {
                currentOnPreviewChanged(false)
            }

            // Any camera error shows the failure text; it stays shown, with no retry here.
            override fun cameraError(error: Exception) {
                failed = true
            }

            override fun cameraClosed() = Unit
        })

        // Permission may have been revoked while the app was in the background.
        fun resume() {
            if (!granted()) {
                permitted = false
                return
            }
            // After a code is decoded, resume is skipped so the camera stays paused even if the
            // app comes back to the foreground.
            if (!decoded) {
                try {
                    view.resume()
                } catch (e: Exception) {
                    // An exception from resume is shown as the failure text instead of crashing.
                    failed = true
                }
            }
        }

        // Follows the host lifecycle: the view is paused on ON_PAUSE and resumed on ON_RESUME.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> resume()
                Lifecycle.Event.ON_PAUSE -> view.pause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Starts the camera right away if the lifecycle is already resumed when the effect runs.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            resume()
        }
        onDispose {
            // Runs when the scanner leaves composition, for example when scanning turns false. It
            // stops lifecycle callbacks and pauses the view.
            lifecycle.removeObserver(observer)
            view.pause()
        }
    }
    // The factory returns the remembered view, so the same BarcodeView is embedded each time.
    AndroidView(
        factory = { view },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(20.dp))
            .testTag("browser-camera"),
    )
    // Shown under the preview after a camera error or a failed resume.
    if (failed) Text(linkText(R.string.link_camera_failed), color = MaterialTheme.colorScheme.error)
}

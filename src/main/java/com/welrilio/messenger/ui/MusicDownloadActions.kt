/*
 * Builds the state and dialogs for a music attachment's action menu, and returns a lambda that
 * reopens that menu. Download goes through the system create-document picker: bytes exported by
 * PhotoFiles are written to the chosen URI on the IO dispatcher, and if the save fails the created
 * document is deleted. Removal goes through a confirmation dialog that stops background playback
 * of the same track, checks the stored message again, deletes the local copy and marks it as
 * discarded. Both paths share the working flag, which disables buttons and blocks dismissal while
 * a job runs, and the error field, which holds the status text for either outcome. Account checks
 * run before each step, so a switch of account or a logout part way through aborts the work.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.network.DeviceIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Provides download plus media-only local cleanup.
@Composable
fun rememberMusicDownloadActions(
    music: Music,
    available: Boolean,
    canRemove: Boolean,
    onMessageMenu: (() -> Unit)?
): () -> Unit {
    val context = LocalContext.current
    // Coroutine work below uses the application context rather than the composition's context.
    val applicationContext = context.applicationContext
    // The account id is captured once per composition, and isCurrentAccount compares it against
    // the live identity to detect a later switch or logout.
    val accountId = remember {
        DeviceIdentity(applicationContext).id
    }
    // PhotoFiles is bound to that captured account id, so it is remembered along with it instead
    // of being rebuilt on each recomposition.
    val photoFiles = remember {
        PhotoFiles(applicationContext, accountId)
    }
    val scope = rememberCoroutineScope()
    // These states are keyed on music, so showing a different track resets the menu, dialog, busy
    // flag and status rather than carrying them over.
    var showMenu by remember(music) {
        mutableStateOf(false)
    }
    var confirmRemoval by remember(music) {
        mutableStateOf(false)
    }
    var working by remember(music) {
        mutableStateOf(false)
    }
    // Holds status text for both success and failure; null hides the line in the panel.
    var error by remember(music) {
        mutableStateOf<String?>(null)
    }
    // CreateDocument receives music.mime as the document type; when the user cancels the picker
    // the callback gets null and nothing is done.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(music.mime)
    ) { destination ->
        if (destination != null) {
            // The scope belongs to the composition, so leaving it cancels this job; the finally
            // block below still cleans up.
            scope.launch {
                working = true
                var saved = false
                try {
                    withContext(Dispatchers.IO) {
                        // The account is checked before exporting and again before writing because
                        // the export can take time; a failed check throws IllegalStateException,
                        // which the generic catch turns into the failure message.
                        check(applicationContext.isCurrentAccount(accountId))
                        val bytes = photoFiles.exportMusicBytes(music)
                        try {
                            check(applicationContext.isCurrentAccount(accountId))
                            requireNotNull(
                                applicationContext.contentResolver.openOutputStream(
                                    destination,
                                    "w"
                                )
                            ).use { output ->
                                output.write(bytes)
                            }
                        } finally {
                            // The exported buffer is zeroed whether or not the write succeeded, so
                            // the bytes are not left in memory.
                            bytes.fill(0)
                        }
                    }
                    // saved only becomes true after the whole IO block returns, so any exception
                    // or cancellation leaves it false and triggers deletion of the created
                    // document.
                    saved = true
                    error = uiText(
                        R.string.copy_fe526f57eba2,
                        "\u0410\u0443\u0434\u0438\u043e\u0444\u0430\u0439\u043b \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d"
                    )
                } catch (caught: CancellationException) {
                    // Rethrown so that cancellation propagates instead of being shown as a save
                    // failure; the finally block still runs.
                    throw caught
                } catch (_: Exception) {
                    error = uiText(
                        R.string.copy_ef16605b7e8e,
                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0430\u0443\u0434\u0438\u043e\u0444\u0430\u0439\u043b. \u041f\u0440\u043e\u0432\u0435\u0440\u044c \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0435 \u043c\u0435\u0441\u0442\u043e \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438."
                    )
                } finally {
                    if (!saved) {
                        // NonCancellable lets the deletion finish even while the job is being
                        // cancelled; runCatching swallows any error from the provider, so cleanup
                        // cannot mask the original outcome.
                        withContext(NonCancellable + Dispatchers.IO) {
                            runCatching {
                                DocumentsContract.deleteDocument(
                                    applicationContext.contentResolver,
                                    destination
                                )
                            }
                        }
                    }
                    working = false
                    // The panel is reopened so the status now held in error is visible once the
                    // picker has closed.
                    showMenu = true
                }
            }
        }
    }
    if (showMenu) {
        // Both the outside-tap dismissal and dismissEnabled are blocked while a save or removal is
        // running.
        ShumPanelDialog(
            title = music.title,
            onDismiss = {
                if (!working) {
                    showMenu = false
                }
            },
            dismissEnabled = !working,
            testTag = "music-actions"
        ) {
            if (music.artist.isNotBlank()) {
                Text(
                    music.artist
                )
            }
            error?.let { message ->
                Text(message)
            }
            // Clears the previous status and suggests a name from musicExportName, which throws
            // for a MIME type it does not map.
            ShumButton(
                text = uiText(
                    R.string.copy_23acc243c03a,
                    "\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d"
                ),
                onClick = {
                    error = null
                    saveLauncher.launch(musicExportName(music))
                },
                enabled = available && !working,
                testTag = "music-download"
            )
            // Only opens the confirmation dialog; the actual removal runs from its confirm button.
            ShumButton(
                text = uiText(
                    R.string.copy_2e219c43fca6,
                    "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043d\u0443\u044e \u043a\u043e\u043f\u0438\u044e"
                ),
                onClick = {
                    confirmRemoval = true
                },
                enabled = available && canRemove && !working,
                secondary = true,
                destructive = true,
                testTag = "music-remove-download"
            )
            // Explains why the remove button is disabled when canRemove is false.
            if (!canRemove) {
                Text(
                    uiText(
                        R.string.copy_3bb1d5bf4a1d,
                        "\u041a\u043e\u043f\u0438\u044e \u043c\u043e\u0436\u043d\u043e \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u043f\u043e\u0441\u043b\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u043f\u0435\u0441\u043d\u0438."
                    )
                )
            }
            // Closes this panel before handing control to the caller's menu, so two dialogs are
            // never stacked.
            if (onMessageMenu != null) {
                ShumButton(
                    text = uiText(
                        R.string.copy_66412866bb5e,
                        "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0441 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435\u043c"
                    ),
                    onClick = {
                        showMenu = false
                        onMessageMenu()
                    },
                    enabled = !working,
                    secondary = true
                )
            }
        }
    }
    if (confirmRemoval) {
        ShumAlertDialog(
            onDismissRequest = {
                if (!working) {
                    confirmRemoval = false
                }
            },
            confirmButton = {
                ShumButton(
                    text = uiText(
                        R.string.copy_7cb8107bfe72,
                        "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043a\u043e\u043f\u0438\u044e"
                    ),
                    onClick = {
                        working = true
                        scope.launch {
                            // working was set before launch, so the confirm button is disabled at
                            // once; finally clears it and closes the dialog on every outcome.
                            try {
                                // Playback is stopped before the file is deleted when the selected
                                // background track is this one.
                                if (BackgroundMusic.selection?.music?.id == music.id) {
                                    BackgroundMusic.stop()
                                }
                                withContext(Dispatchers.IO) {
                                    // canRemove here is the value captured when this click handler
                                    // was composed, checked together with the account.
                                    check(applicationContext.isCurrentAccount(accountId) && canRemove)
                                    MessageDatabase(applicationContext, accountId).use { database ->
                                        val message = database.storedMessage(
                                            music.messageId,
                                            music.conversationId
                                        )
                                        // Rejects a missing message and an own message that has no
                                        // serverSequence yet.
                                        check(message != null && !(message.isOwn && message.serverSequence == null))
                                        // The stored message must still decode to exactly this
                                        // Music, so a stale menu cannot remove a different
                                        // attachment.
                                        check(ProtectedAttachment.from(message) == music)
                                        // The steps run in order—file removal, discarded marker,
                                        // then finishMediaWork—so any throw stops the later steps.
                                        photoFiles.removeMusicDownload(music)
                                        database.putSocialValue(
                                            "media-received:${music.id}",
                                            "discarded"
                                        )
                                        database.finishMediaWork(music.messageId)
                                    }
                                }
                                // Success text also goes through error, which the panel shows once
                                // it is reopened.
                                error = uiText(
                                    R.string.copy_66243f71ac6d,
                                    "\u0417\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043d\u0430\u044f \u043a\u043e\u043f\u0438\u044f \u0443\u0434\u0430\u043b\u0435\u043d\u0430"
                                )
                            } catch (caught: CancellationException) {
                                throw caught
                            } catch (_: Exception) {
                                error = uiText(
                                    R.string.copy_c864eb4473d6,
                                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u043a\u043e\u043f\u0438\u044e. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439 \u0435\u0449\u0451 \u0440\u0430\u0437."
                                )
                            } finally {
                                working = false
                                confirmRemoval = false
                            }
                        }
                    },
                    enabled = !working,
                    destructive = true,
                    testTag = "music-confirm-remove"
                )
            },
            dismissButton = {
                ShumButton(
                    text = uiText(
                        R.string.copy_8fbe9b75cbdf,
                        "\u041e\u0442\u043c\u0435\u043d\u0430"
                    ),
                    onClick = {
                        confirmRemoval = false
                    },
                    enabled = !working,
                    secondary = true
                )
            },
            title = {
                Text(
                    uiText(
                        R.string.copy_2e219c43fca6,
                        "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043d\u0443\u044e \u043a\u043e\u043f\u0438\u044e"
                    )
                )
            },
            text = {
                Text(
                    uiText(
                        R.string.copy_7cb8107bfe72,
                        "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043a\u043e\u043f\u0438\u044e"
                    )
                )
            }
        )
    }
    // Callers invoke this to open the menu; it clears any status left from the last action.
    return {
        error = null
        showMenu = true
    }
}
/**
 * A new DeviceIdentity is read on each call, so the result reflects the current account; it is
 * true only when that id matches and no logout is in progress.
 */
private fun Context.isCurrentAccount(
    accountId: String
): Boolean = DeviceIdentity(
    this
).id == accountId && !AccountStorage.loggingOut(this)
// Preserves a filesystem-safe artist/title name while appending the real audio type.
fun musicExportName(music: Music): String {
    // Only these six MIME types map to an extension; any other type makes the standard error
    // function throw IllegalStateException.
    val extension = when (music.mime) {
        "audio/mpeg" -> "mp3"
        "audio/mp4" -> "m4a"
        "audio/ogg" -> "ogg"
        "audio/wav" -> "wav"
        "audio/flac" -> "flac"
        "audio/aac" -> "aac"
        else -> error("Unsupported audio type")
    }
    // Blank parts are dropped, so only one non-blank part gives no separator, and two blank parts
    // give an empty string.
    val rawName = listOf(
        music.artist,
        music.title
    ).filter(String::isNotBlank).joinToString(" — ")
    // Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and control
    // characters become "_". The name is trimmed and cut to 140 UTF-16 units. If the cut splits a
    // surrogate pair, the lone high surrogate is removed: for example, 139 characters followed by
    // an emoji make 141 units, take(140) ends on a high surrogate, and dropLast leaves 139.
    val safeName = rawName.replace(
        Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"),
        "_"
    ).trim().take(140).let { value ->
        if (value.lastOrNull()?.isHighSurrogate() == true) value.dropLast(1) else value
    }.ifBlank {
        // A name that is blank after cleaning falls back to a generic localized label.
        uiText(
            R.string.copy_46ae27b78f12,
            "\u0410\u0443\u0434\u0438\u043e\u0437\u0430\u043f\u0438\u0441\u044c"
        )
    }
    // The extension is appended after truncation, so the 140-unit cap applies to the base name
    // only.
    return "$safeName.$extension"
}

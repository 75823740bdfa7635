/*
 * Builds a share action for a chat photo: it prepares a shareable copy in a coroutine, then opens
 * the system chooser with read access granted to the picked app. The job, progress flag and
 * failure flag are all keyed by message id, so a different photo starts with fresh state and
 * disposal cancels any preparation in flight. A progress dialog shows while preparing, and
 * dismissing it cancels the job. Every failing path deletes the prepared file, while a successful
 * share leaves it in place.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PreparedPhotoShare
import com.welrilio.messenger.media.preparePhotoShare
import com.welrilio.messenger.network.DeviceIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun rememberPhotoShareAction(photo: Photo?): (() -> Unit)? {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messageId = photo?.messageId
    val preparation = remember(messageId) { mutableStateOf<Job?>(null) }
    val preparing = remember(messageId) { mutableStateOf(false) }
    val failed = remember(messageId) { mutableStateOf(false) }
    DisposableEffect(messageId) {
        onDispose { preparation.value?.cancel() }
    }
    if (preparing.value) ShumPanelDialog(
        uiText(R.string.feedback552_share_preparing, "Готовим фото…"),
        onDismiss = {
            preparation.value?.cancel()
            preparing.value = false
        },
        icon = ShumIcons.Photo
    ) { }
    if (failed.value) ShumAlertDialog(
        { failed.value = false },
        { ShumSettingsButton({ failed.value = false }) { Text(stringResource(R.string.ok)) } },
        title = { Text(stringResource(R.string.error_title)) },
        text = { Text(stringResource(R.string.feedback552_share_failed)) }
    )
    // The dialogs are composed before this early return, and view-once photos never get an action.
    if (photo == null || photo.viewOnce) return null
    return remember(preparing, preparation, scope, context, photo, failed) {
        {
            // Repeated taps during a preparation are ignored instead of launching a second job.
            if (!preparing.value) {
                preparing.value = true
                preparation.value = scope.launch {
                    var shared: PreparedPhotoShare? = null
                    try {
                        val prepared = preparePhotoShare(context, photo)
                        shared = prepared
                        // Only share while the prepared copy still belongs to the active account.
                        val currentAccount = DeviceIdentity(context).id
                        // A failed check throws IllegalStateException, which the Exception branch
                        // turns into the error dialog plus file deletion.
                        check(currentAccount == prepared.owner && !AccountStorage.loggingOut(context))
                        val chooser = Intent.createChooser(
                            prepared.intent(),
                            uiText(R.string.feedback552_share, "Поделиться")
                        ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(chooser)
                    } catch (cancelled: CancellationException) {
                        shared?.file?.delete()
                        throw cancelled
                    } catch (_: Exception) {
                        failed.value = true
                        shared?.file?.delete()
                    } catch (error: Throwable) {
                        shared?.file?.delete()
                        throw error
                    } finally {
                        // Closes the progress dialog on every outcome of the current preparation.
                        if (preparation.value === coroutineContext[Job]) preparing.value = false
                    }
                }
            }
        }
    }
}

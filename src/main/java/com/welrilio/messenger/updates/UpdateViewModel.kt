/*
 * Runs an in-app update flow in which one UpdateState in a StateFlow is what the UI watches, and
 * each action copies that state forward. check fetches a manifest for the chosen channel, download
 * fetches and verifies the package into readyFile, and install checks that file again before
 * passing a package-install intent to the caller. All three run as coroutines stored in the one
 * task field, so while one is active the others are refused or report an error. The channel choice
 * persists in the same preferences file that is read at construction.
 */
package com.welrilio.messenger.updates

import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

private const val UPDATE_BASE_URL = "https://updates.example/updates"

class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    internal val app = application
    /**
     * Seeds testChannel from preferences so the first check uses the saved channel.
     */
    private val _state = MutableStateFlow(UpdateState(
        testChannel = application.getSharedPreferences("app-updates", Context.MODE_PRIVATE).getBoolean("test-channel", false),
    ))
    val state: StateFlow<UpdateState> = _state.asStateFlow()
    /**
     * With a blank base URL, check returns at once, so no manifest is ever fetched.
     */
    val enabled = UPDATE_BASE_URL.isNotBlank()

    private val preferences: SharedPreferences = application.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    internal val downloader = UpdateDownloader(File(application.cacheDir, "updates"), UPDATE_BASE_URL, Build.SUPPORTED_ABIS.toList())
    /**
     * Set only after a download passes verification; install reads it, and dismiss on error or a
     * channel change clears it.
     */
    private var readyFile: File? = null
    private var task: Job? = null
    /**
     * Zero means no throttle applies; a failed check resets it to zero so the next automatic check
     * can run at once.
     */
    private var lastCheck = 0L

    fun open() {
        _state.update { it.copy(visible = true) }
        // Only an open with no known update forces a network check.
        if (_state.value.available == null) check(force = true)
    }

    fun dismiss() {
        // After an error with no download running, closing drops the found update and progress, so
        // the next open starts a fresh check.
        if (_state.value.error != null && !_state.value.downloading) {
            readyFile = null
            _state.update { it.copy(visible = false, available = null, downloaded = 0L, ready = false) }
            return
        }
        _state.update { it.copy(visible = false) }
    }

    fun selectTestChannel(test: Boolean) {
        // Ignored while any task runs, since that job would still write results for the old
        // channel.
        if (_state.value.downloading || task?.isActive == true) return
        preferences.edit().putBoolean("test-channel", test).apply()
        readyFile = null
        // Replaces the whole state instead of copying it, dropping the old channel's update,
        // progress and error.
        _state.value = UpdateState(visible = true, testChannel = test)
        check(force = true)
    }

    fun check(force: Boolean = false) {
        // && binds tighter than ||, so force only lifts the known-update test, not the enabled,
        // running-task or downloading tests.
        if (!enabled || task?.isActive == true || _state.value.downloading || !force && _state.value.available != null) return
        val now = SystemClock.elapsedRealtime()
        // Automatic checks run at most once an hour.
        if (!force && lastCheck != 0L && now - lastCheck < 60 * 60 * 1000) return
        // Forced checks also set the timestamp, so an automatic check within the next 3,600,000 ms
        // is skipped.
        lastCheck = now
        task = viewModelScope.launch {
            _state.update { it.copy(checking = true, error = null) }
            try {
                val channel = if (_state.value.testChannel) "test" else "friends"
                val update = withContext(Dispatchers.IO) { downloader.manifest("com.welrilio.messenger.acceptance", channel, 100566L) }
                // A found update opens the panel even if it was closed; checked is set even when
                // the manifest yields null.
                _state.update { it.copy(checking = false, available = update, visible = it.visible || update != null, checked = true) }
            } catch (error: CancellationException) {
                // Rethrown so cancellation of viewModelScope is not shown as a failed check.
                throw error
            } catch (_: Exception) {
                lastCheck = 0L
                _state.update { it.copy(checking = false, error = uiText(R.string.copy_574787cb30b7, "Проверить обновления пока не удалось. Попробуй позже.")) }
            }
        }
    }

    fun download() {
        val update = _state.value.available ?: return
        if (_state.value.downloading || _state.value.installing) return
        if (task?.isActive == true) {
            _state.update { it.copy(error = uiText(R.string.copy_69417882dab3, "Предыдущее действие ещё завершается. Через несколько секунд нажми снова.")) }
            return
        }
        // Set before launching so a second tap before the coroutine starts is rejected by the
        // downloading test.
        _state.update { it.copy(downloading = true, error = null, downloaded = 0L, retryFresh = false) }
        task = viewModelScope.launch {
            try {
                // Verification runs in the same IO block, so readyFile is never set for a package
                // that verifyUpdatePackage rejects.
                val file = withContext(Dispatchers.IO) {
                    // The progress callback runs on the IO thread; update applies each copy
                    // atomically from any thread.
                    downloader.download(update, { progress -> _state.update { it.copy(downloaded = progress) } })
                        .also { file -> verifyUpdatePackage(app.packageManager, file, update, app.packageName) }
                }
                readyFile = file
                _state.update { it.copy(visible = true, downloading = false, ready = true) }
            } catch (error: CancellationException) {
                _state.update { it.copy(downloading = false) }
                throw error
            } catch (error: Exception) {
                // retryFresh is raised only for InvalidUpdateException with reason
                // CORRUPT_DOWNLOAD; any other exception gets the generic interrupted-download
                // message.
                _state.update { it.copy(downloading = false, error = (error as? InvalidUpdateException)?.reason?.explanation ?: uiText(R.string.copy_ca3d80cf12d4, "Загрузка прервалась. Нажми «Продолжить загрузку», когда появится связь."), retryFresh = error is InvalidUpdateException && error.reason == UpdateFailure.CORRUPT_DOWNLOAD) }
            }
        }
    }

    fun install(launch: (Intent) -> Unit) {
        val file = readyFile ?: run {
            // Clearing ready hides the install option once no file reference remains.
            _state.update { it.copy(ready = false) }
            installationError(uiText(R.string.copy_8a2f10a77691, "Файл обновления больше недоступен. Скачай его заново."))
            return
        }
        val update = _state.value.available ?: return
        if (task?.isActive == true) {
            installationError(uiText(R.string.copy_a503c703c31a, "Предыдущее действие ещё завершается. Нажми снова через пару секунд."))
            return
        }
        _state.update { it.copy(installing = true, error = null) }
        task = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Checked again at install time because the cached file sits on disk between
                    // download and install.
                    if (!downloader.matches(file, update)) throw InvalidUpdateException()
                    verifyUpdatePackage(app.packageManager, file, update, app.packageName)
                }
                // The authority must match a FileProvider the app declares, or getUriForFile
                // throws and the generic install error is shown.
                val uri = FileProvider.getUriForFile(app, "com.welrilio.messenger.acceptance.fileprovider", file)
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The URI is also put in ClipData so the read grant covers it when the intent is
                // launched.
                intent.clipData = ClipData.newRawUri("shumIM update", uri)
                // viewModelScope runs on the main dispatcher, so the caller's launch function is
                // invoked on the main thread.
                launch(intent)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A file that failed validation can no longer be installed; other failures keep it ready for another try.
                _state.update { it.copy(error = (error as? InvalidUpdateException)?.reason?.explanation ?: uiText(R.string.copy_f263e5742156, "Не удалось открыть установку. Проверь разрешение на установку из shumIM."), ready = error !is InvalidUpdateException, retryFresh = error is InvalidUpdateException && error.reason == UpdateFailure.CORRUPT_DOWNLOAD) }
            } finally {
                // In finally so installing also resets when the coroutine is cancelled.
                _state.update { it.copy(installing = false) }
            }
        }
    }

    fun installationError(message: String) {
        // Public, so install failures reported outside this class land in the same error field and
        // clear installing.
        _state.update { it.copy(error = message, installing = false) }
    }
}

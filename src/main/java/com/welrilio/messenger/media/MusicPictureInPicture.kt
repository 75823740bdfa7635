/*
 * Puts a full-screen Compose cassette player into the activity's content root, hidden, and swaps
 * it in for the chat view when the activity enters picture-in-picture. bind() adds that player and
 * starts watching BackgroundMusic state, so the PiP controls stay current. open() and
 * onUserLeaveHint() go through requestEntry(). requestEntry() checks its preconditions and shows
 * the player, then enters PiP only after the cassette reports a rendered frame, and gives up after
 * 1800 ms. A generation counter and the pendingEntry flag make late callbacks from an abandoned
 * attempt do nothing. The host activity must forward onModeChanged, onResume and close so the
 * flags and visibility stay consistent.
 */
package com.welrilio.messenger.media

import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.welrilio.messenger.R
import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.ui.CassettePlayer
import com.welrilio.messenger.ui.theme.PrivateMessengerTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MusicPictureInPicture(private val activity: ComponentActivity) {
    private var overlay: ComposeView? = null
    /**
     * The content view that was already in the root when bind() ran; it is hidden while the
     * cassette is shown and made visible again by hide().
     */
    private var chat: View? = null
    private var showing = false
    /**
     * Set once any PiP mode change reports true and never cleared; close() reads it to decide
     * whether to stop the music.
     */
    private var wasPip = false

    /**
     * Asked of the package manager on every read instead of being cached.
     */
    private val supported: Boolean
        get() = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /**
     * Must run after the activity's content is set, because child 0 of the content root is taken
     * as the chat view; the `!!` throws if the content frame cannot be found.
     */
    fun bind() {
        if (!supported) return
        val root = activity.findViewById<FrameLayout>(android.R.id.content)!!
        chat = root.getChildAt(0)
        // The view starts INVISIBLE, so it is laid out and composed but not seen until show(); its
        // composition is disposed when the view tree's lifecycle is destroyed.
        val stabilized = ComposeView(activity).apply {
            visibility = View.INVISIBLE
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                PrivateMessengerTheme {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color(0xFF211C18)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Reading snapshot state here makes the player recompose when the selected
                        // track changes or is cleared.
                        val selection = BackgroundMusic.selection
                        if (selection != null) {
                            // Keyed on the selection, so the toggle and seek lambdas stay the same
                            // object across recompositions and are rebuilt only for a new track.
                            val play = remember(this@MusicPictureInPicture, selection) {
                                { BackgroundMusic.toggle(activity, selection) }
                            }
                            val seek = remember(this@MusicPictureInPicture, selection) {
                                { fraction: Float -> BackgroundMusic.seek(activity, selection, fraction) }
                            }
                            // onRendered is how a pending PiP entry learns that the cassette has
                            // actually been drawn; streaming is true only when the selection has a
                            // non-null vk.
                            CassettePlayer(
                                selection.title,
                                selection.artist,
                                selection.durationMs,
                                selection.key,
                                BackgroundMusic.state,
                                true,
                                play,
                                seek,
                                miniature = true,
                                streaming = selection.vk != null,
                                onRendered = ::onCassetteDrawn
                            )
                        } else {
                            Text(uiText(R.string.copy_f09a1aafea1f, "Кассета закрыта"), color = Color(0xFFF3E6CC))
                        }
                    }
                }
            }
        }
        root.addView(
            stabilized,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        overlay = stabilized
        // The job is kept so close() can cancel it; it runs on the main thread through the
        // activity's lifecycle scope.
        observation = activity.lifecycleScope.launch {
            // Emits again only when the list of these four values changes, for example when
            // playback pauses or the queue gains a next track.
            snapshotFlow {
                listOf(
                    BackgroundMusic.selection,
                    BackgroundMusic.state.playing,
                    BackgroundMusic.queuePrevious,
                    BackgroundMusic.queueNext
                )
            }.collect {
                // If the track is cleared while the window is in PiP, the activity finishes
                // instead of leaving an empty mini window.
                if (BackgroundMusic.selection == null && activity.isInPictureInPictureMode) {
                    activity.finish()
                } else {
                    updateParams()
                }
            }
        }
    }

    private fun updateParams() {
        if (!supported) return
        // Any exception from the platform call is swallowed, so a state change cannot crash the
        // collector.
        runCatching {
            activity.setPictureInPictureParams(params())
        }
    }

    /**
     * Built fresh from current BackgroundMusic state on each call, both for parameter updates and
     * for the entry call itself.
     */
    private fun params(): PictureInPictureParams {
        val playing = BackgroundMusic.state.playing
        val play = RemoteAction(
            Icon.createWithResource(activity, if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play),
            if (playing) uiText(R.string.copy_65530fd463ea, "Пауза") else uiText(R.string.copy_0f89359068aa, "Играть"),
            uiText(R.string.copy_7c4cc0baeae4, "Управление кассетой"),
            MusicPlaybackService.action(activity, "com.welrilio.messenger.music.TOGGLE")
        )
        // Used only as the close action, and only on API 33 and above.
        val stop = RemoteAction(
            Icon.createWithResource(activity, android.R.drawable.ic_menu_close_clear_cancel),
            uiText(R.string.copy_989517e3ff90, "Закрыть кассету"),
            uiText(R.string.copy_989517e3ff90, "Закрыть кассету"),
            MusicPlaybackService.action(activity, "com.welrilio.messenger.music.STOP")
        )
        // Shown greyed out when the queue has no previous track; next works the same way.
        val previous = RemoteAction(
            Icon.createWithResource(activity, android.R.drawable.ic_media_previous),
            uiText(R.string.music_previous, "Предыдущий трек"),
            uiText(R.string.music_previous, "Предыдущий трек"),
            MusicPlaybackService.action(activity, "com.welrilio.messenger.music.PREVIOUS")
        ).apply { isEnabled = BackgroundMusic.queuePrevious }
        val next = RemoteAction(
            Icon.createWithResource(activity, android.R.drawable.ic_media_next),
            uiText(R.string.music_next, "Следующий трек"),
            uiText(R.string.music_next, "Следующий трек"),
            MusicPlaybackService.action(activity, "com.welrilio.messenger.music.NEXT")
        ).apply { isEnabled = BackgroundMusic.queueNext }
        // 1609/977 is about 1.65:1, a landscape shape. The action order previous, play, next is
        // the button order the user sees.
        return PictureInPictureParams.Builder()
            .setAspectRatio(Rational(1609, 977))
            .setActions(listOf(previous, play, next))
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Автоматический вход в PiP отключён: только через requestEntry.
                    setAutoEnterEnabled(false)
                    setSeamlessResizeEnabled(true)
                }
                // On API 33 and above a null selection gives a null title and subtitle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    setCloseAction(stop)
                    setTitle(BackgroundMusic.selection?.title)
                    setSubtitle(BackgroundMusic.selection?.artist)
                }
            }
            .build()
    }

    /**
     * True from the start of an entry attempt until it enters, fails, times out or is cleared by
     * onResume/close.
     */
    private var pendingEntry = false
    /**
     * Makes sure only the first cassette frame after show() schedules readyEntry.
     */
    private var frameArmed = false
    private var readyEntry: Runnable? = null
    /**
     * Grows with each attempt; callbacks compare it with the value they captured.
     */
    private var entryGeneration = 0L
    private var observation: Job? = null

    /**
     * Not explicit, so the window only opens on its own while music is playing or loading.
     */
    fun onUserLeaveHint() {
        requestEntry(false)
    }

    /**
     * A null result means an attempt was started or PiP is already active, not that entry
     * succeeded; a string is a message for the user.
     */
    fun open(): String? = requestEntry(true)

    private fun requestEntry(explicit: Boolean): String? {
        if (!supported || overlay == null) return uiText(R.string.copy_fbc89af4fb0d, "Этот телефон не поддерживает мини-кассету")
        if (activity.isFinishing) return uiText(R.string.copy_aa519f25bd98, "Вернись в shumIM и повтори")
        if (activity.isInPictureInPictureMode) return null
        if (AudioCalls.get(activity).state.value?.live == true) return uiText(R.string.copy_3bc73eb1492e, "Мини-кассета недоступна во время звонка")
        if (BackgroundMusic.selection == null) return uiText(R.string.copy_1a30925468c4, "Сначала включи песню")
        // A paused track blocks automatic entry, but an explicit open() is still allowed.
        if (!explicit && !BackgroundMusic.state.playing && !BackgroundMusic.state.loading) return uiText(R.string.copy_1a30925468c4, "Сначала включи песню")
        // A second request while one is pending is ignored and also returns null.
        if (pendingEntry) return null

        pendingEntry = true
        // Example: attempt 1 times out and attempt 2 sets this to 2; a late runnable from attempt
        // 1 then sees 2 != 1 and does nothing.
        val generation = ++entryGeneration
        val container = requireNotNull(overlay)
        readyEntry = Runnable {
            activity.runOnUiThread {
                if (!pendingEntry || entryGeneration != generation) return@runOnUiThread
                pendingEntry = false
                val currentSelection = BackgroundMusic.selection
                // Everything is checked again because the activity, the track or a call may have
                // changed while the frame was awaited.
                val canStillEnter = !activity.isFinishing &&
                    activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                    currentSelection != null &&
                    (explicit || BackgroundMusic.state.playing || BackgroundMusic.state.loading) &&
                    AudioCalls.get(activity).state.value?.live != true
                // enterPictureInPictureMode returns false on refusal; a thrown exception is
                // treated the same way through getOrDefault(false).
                val entered = canStillEnter &&
                    runCatching { activity.enterPictureInPictureMode(params()) }.getOrDefault(false)
                if (!entered) {
                    hide()
                    if (explicit) {
                        Toast.makeText(
                            activity,
                            uiText(
                                R.string.copy_3d38ddb10ad6,
                                "Не удалось открыть мини-кассету. Проверь разрешение «Картинка в картинке» для shumIM в настройках Android"
                            ),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }

        // Показываем кассету и входим в PiP после её первого кадра;
        // если кадра не было за 1800 мс, попытка отменяется.
        frameArmed = false
        // The player must be visible and invalidated so it draws, which fires onRendered and then
        // readyEntry.
        show()
        container.invalidate()
        // If the same attempt is still pending after 1800 ms, it is dropped and the chat is
        // restored. A successful entry has already cleared pendingEntry, so this does nothing.
        container.postDelayed({
            if (pendingEntry && entryGeneration == generation) {
                pendingEntry = false
                hide()
                if (explicit) notifyPictureInPictureFailed()
            }
        }, 1800)
        return null
    }

    private fun notifyPictureInPictureFailed() {
        Toast.makeText(
            activity,
            uiText(R.string.copy_fa889befa442, "Мини-кассета не открылась. Попробуй ещё раз"),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Called on every cassette render; it acts only when an entry is pending and no frame has been
     * armed yet.
     */
    private fun onCassetteDrawn() {
        val container = overlay ?: return
        val listener = readyEntry?.takeIf { pendingEntry && !frameArmed } ?: return
        frameArmed = true
        readyEntry = null
        // On API 29+ with hardware acceleration, entry waits until the frame is committed.
        // postInvalidateOnAnimation makes sure another frame comes so the callback fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && container.isHardwareAccelerated) {
            // Колбэк вызывается, когда кадр с кассетой уже передан на отрисовку.
            container.viewTreeObserver.registerFrameCommitCallback(listener)
            container.postInvalidateOnAnimation()
        } else {
            // Без аппаратного ускорения откладываем вход до следующего прохода очереди.
            container.post(listener)
        }
    }

    /**
     * Publishing this instance as presenter makes `presenting` true for any Compose code that
     * reads it.
     */
    private fun show() {
        presenter = this
        showing = true
        overlay?.visibility = View.VISIBLE
        chat?.visibility = View.INVISIBLE
    }

    /**
     * Clearing readyEntry stops a late frame from starting entry after the player has been hidden.
     */
    private fun hide() {
        if (presenter === this) presenter = null
        showing = false
        readyEntry = null
        frameArmed = false
        chat?.visibility = View.VISIBLE
        overlay?.visibility = View.INVISIBLE
    }

    /**
     * When PiP ends because the activity is finishing, the views are left unchanged.
     */
    fun onModeChanged(inPip: Boolean) {
        wasPip = wasPip || inPip
        if (inPip) show() else if (!activity.isFinishing) hide()
    }

    fun onResume() {
        // При возвращении в Activity сбрасываем ожидание входа в PiP.
        pendingEntry = false
        if (showing && !activity.isInPictureInPictureMode) hide()
    }

    fun close() {
        if (presenter === this) presenter = null
        pendingEntry = false
        observation?.cancel()
        // Music is stopped only when the activity is finishing, has been in PiP at some point, and
        // the cassette is still showing.
        if (activity.isFinishing && wasPip && showing) BackgroundMusic.stop()
        overlay?.disposeComposition()
        overlay = null
        chat = null
    }

    companion object {
        /**
         * Held in snapshot state so composables reading `presenting` recompose when the presenter
         * changes; hide() and close() only clear it if it is still this instance.
         */
        private var presenter by mutableStateOf<MusicPictureInPicture?>(null)
        val presenting: Boolean get() = presenter != null
    }
}

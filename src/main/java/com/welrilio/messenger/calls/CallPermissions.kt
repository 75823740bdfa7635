/*
 * Gates call start behind runtime permissions from an activity. request() works out what is
 * missing: the microphone always, the camera only for video, and Bluetooth connect on API 31+. It
 * then runs the action at once or launches one multi-permission request, keeping the action and
 * the video wish until the result arrives. The result callback drops the call if the microphone is
 * denied and falls back to audio if the camera is denied. The launcher is registered in the
 * constructor, so the object has to be created before the activity reaches STARTED.
 */
package com.welrilio.messenger.calls

import android.Manifest
import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/** Requests the right microphone/camera set before allowing either call flavor. */
class CallPermissions(private val activity: ComponentActivity) {
    /**
     * Action waiting on the permission result. It is cleared before any check, so a denial also
     * frees it for the next request.
     */
    private var pending: ((Boolean) -> Unit)? = null
    private var wantsVideo = false
    private val permissions: ActivityResultLauncher<Array<String>> = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val action = pending
        pending = null
        // Reads the current grant state instead of the result map, which also covers permissions
        // granted earlier.
        if (!granted(Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(
                activity,
                uiText(R.string.copy_daf022c04585, "Для звонка разреши доступ к микрофону"),
                Toast.LENGTH_LONG,
            ).show()
            return@registerForActivityResult
        }
        // For example, a video request with the camera denied gives videoAllowed=false, shows the
        // toast and calls action(false).
        val videoAllowed = wantsVideo && granted(Manifest.permission.CAMERA)
        if (wantsVideo && !videoAllowed) {
            Toast.makeText(
                activity,
                uiText(R.string.copy_b6db72031f97, "Камера не разрешена. Можно говорить без видео."),
                Toast.LENGTH_LONG,
            ).show()
        }
        action?.invoke(videoAllowed)
    }

    fun request(video: Boolean, action: (Boolean) -> Unit) {
        // While a request is outstanding, further calls are dropped and their action never runs.
        if (pending != null) return
        val begin = {
            val needed = buildList {
                if (!granted(Manifest.permission.RECORD_AUDIO)) {
                    add(Manifest.permission.RECORD_AUDIO)
                }
                if (video && !granted(Manifest.permission.CAMERA)) {
                    add(Manifest.permission.CAMERA)
                }
                // Bluetooth connect is asked for, but denying it does not block the call, because
                // the callback checks only the microphone and the camera.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !granted(Manifest.permission.BLUETOOTH_CONNECT)
                ) {
                    add(Manifest.permission.BLUETOOTH_CONNECT)
                }
            }
            if (needed.isEmpty()) {
                action(video)
            } else {
                pending = action
                wantsVideo = video
                permissions.launch(needed.toTypedArray())
            }
        }
        val keyguard = activity.getSystemService(KeyguardManager::class.java)!!
        // On a locked device, the keyguard is dismissed first when the call is video or the
        // microphone is missing. begin only runs if the dismissal succeeds.
        if (keyguard.isKeyguardLocked && (video || !granted(Manifest.permission.RECORD_AUDIO))) {
            keyguard.requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() {
                    begin()
                }
            })
        } else {
            begin()
        }
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED
}

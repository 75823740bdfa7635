package com.welrilio.messenger.calls

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AudioCallService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var monitoring: Job? = null
    private var callId: String? = null
    private lateinit var audio: AudioManager
    private var initializedAudioFor: String? = null
    private var oldMode = AudioManager.MODE_NORMAL
    private var proximity: CallProximity? = null
    private var cameraType = false

    private val focus by lazy {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener { change ->
                val repository = AudioCalls.get(this)
                // Only rejoin on a focus gain; a focus loss leaves the mode and route alone.
                if (change == AudioManager.AUDIOFOCUS_GAIN &&
                    repository.state.value?.id == callId &&
                    repository.state.value?.live == true
                ) {
                    audio.mode = AudioManager.MODE_IN_COMMUNICATION
                    repository.refreshAudioRoute()
                }
            }
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        audio = getSystemService(AudioManager::class.java)!!
        // Captured before any call switches the mode, so onDestroy can put it back.
        oldMode = audio.mode
        proximity = CallProximity(getSystemService(PowerManager::class.java)!!)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val current = AudioCalls.get(this).state.value
        val id = intent?.getStringExtra("callId")
        // A start for a call that is not the live one, including a null intent, stops only this
        // start id and leaves the audio untouched.
        if (current?.live != true || current.id != id) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // Keep the camera type for a restart of the same call, or take it from the intent.
        cameraType = (callId == id && cameraType) || intent?.getBooleanExtra("camera", false) == true
        callId = id
        ServiceCompat.startForeground(
            this,
            CallNotifications.ONGOING,
            CallNotifications.ongoing(this),
            if (Build.VERSION.SDK_INT >= 30) {
                (if (cameraType) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0) or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                0
            },
        )
        // Request focus and switch to communication mode only once per call.
        val identityChanged = initializedAudioFor != current.id
        // Repeated starts for the same call skip the focus request and the mode switch.
        if (identityChanged) {
            val focused = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            AudioCalls.get(this).audioFocusResult(current.id, focused)
            // initializedAudioFor stays unset on refusal, so a later start for this call requests
            // focus again.
            if (!focused) {
                stopSelf(startId)
                return START_NOT_STICKY
            }
            initializedAudioFor = current.id
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        if (current.videoCall) AudioCalls.get(this).preferSpeaker()

        // While this call stays live, keep the audio route, the proximity sensor and the
        // ongoing notification up to date.
        monitoring?.cancel()
        monitoring = scope.launch {
            val repository = AudioCalls.get(this@AudioCallService)
            // Null differs from both booleans, so the first pass always posts the notification.
            var videoOnScreen: Boolean? = null
            // The state is re-read every 500 ms; the loop ends when the call changes or stops
            // being live.
            while (isActive && repository.state.value?.id == id && repository.state.value?.live == true) {
                repository.refreshAudioRoute()
                proximity?.update(repository.state.value)
                val current = repository.state.value
                // Refresh the notification whenever local video starts or stops.
                val next = current?.video?.local == true
                if (videoOnScreen != next) {
                    videoOnScreen = next
                    // The notification is advisory only; a failure here must not abort the call.
                    runCatching {
                        val notifications = getSystemService(NotificationManager::class.java)!!
                        notifications.notify(CallNotifications.ONGOING, CallNotifications.ongoing(this@AudioCallService))
                    }
                }
                delay(500)
            }
            // Release the proximity sensor as soon as the call leaves the service.
            proximity?.close()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancel first: a cancelled loop exits at its delay and never reaches its own close, so
        // the proximity sensor is also released below.
        scope.cancel()
        proximity?.close()
        proximity = null
        // This is read once, before end(), so the restore check below still sees this service's
        // call as the live one.
        val current = AudioCalls.get(this).state.value
        // End the call if this service's call is still live.
        if (current?.id == callId && current?.live == true) AudioCalls.get(this).end()
        audio.abandonAudioFocusRequest(focus)
        // Restore the audio settings only when no other live call has taken over.
        if (current?.live != true || current.id == callId) {
            if (Build.VERSION.SDK_INT >= 31) {
                // Hand the route back to the system defaults.
                audio.clearCommunicationDevice()
            } else {
                audio.stopBluetoothSco()
                audio.isBluetoothScoOn = false
                audio.isSpeakerphoneOn = false
            }
            audio.mode = oldMode
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

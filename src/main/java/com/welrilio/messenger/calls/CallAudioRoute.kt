/*
 * Maps platform audio device types onto four call routes with lazily resolved labels, and reports
 * which routes a device offers and which one is active. On Android S and later both queries read
 * communication devices. Older versions read output devices and deprecated flags instead. The
 * available list always folds in the current route, so the active route appears even when it is
 * not enumerated, and any thrown error falls back to earpiece-based defaults.
 */
package com.welrilio.messenger.calls

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * The label lambda runs on every read of label, not once when the enum constant is created.
 */
enum class CallAudioRoute(private val labelText: () -> String) {
    EARPIECE({ uiText(R.string.copy_06938f074337, "Разговорный динамик") }),
    SPEAKER({ uiText(R.string.copy_cd9a24ef355d, "Громкая связь") }),
    HEADSET({ uiText(R.string.copy_899070f00b6d, "Гарнитура") }),
    BLUETOOTH({ uiText(R.string.copy_b8ba149a9199, "Bluetooth-гарнитура") });

    val label: String get() = labelText()

    companion object {
        // Any device type not listed here returns null, and available drops it.
        fun fromType(type: Int): CallAudioRoute? = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> EARPIECE
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> SPEAKER
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET -> HEADSET
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_HEARING_AID -> BLUETOOTH
            else -> null
        }

        fun available(audio: AudioManager): List<CallAudioRoute> = runCatching {
            val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.availableCommunicationDevices
            } else {
                @Suppress("DEPRECATION")
                audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
            }
            // Several types can map to the same route, for example wired and USB headsets both to
            // HEADSET. The distinct call below collapses them, and sorting by ordinal gives
            // earpiece, speaker, headset, Bluetooth.
            val discovered = devices.mapNotNull { fromType(it.type) }
            (discovered + current(audio)).distinct().sortedBy { it.ordinal }
        }.getOrDefault(listOf(EARPIECE, SPEAKER))

        fun current(audio: AudioManager): CallAudioRoute = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // When no communication device is set, the route is EARPIECE. An unmapped type
                // also falls back to EARPIECE.
                fromType(audio.communicationDevice?.type ?: AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) ?: EARPIECE
            } else when {
                // The checks run in order, so Bluetooth SCO wins over speakerphone, and
                // speakerphone wins over a wired headset.
                @Suppress("DEPRECATION") audio.isBluetoothScoOn -> BLUETOOTH
                @Suppress("DEPRECATION") audio.isSpeakerphoneOn -> SPEAKER
                @Suppress("DEPRECATION") audio.isWiredHeadsetOn -> HEADSET
                else -> EARPIECE
            }
        }.getOrDefault(EARPIECE)
    }
}

package com.welrilio.messenger.calls

/** The glyphs drawn by [CallIcon] and the call controls. */
enum class CallGlyph {
    PHONE, HANGUP, MICROPHONE, MUTED, SPEAKER, HEADSET, BLUETOOTH, CAMERA, CAMERA_OFF, SWITCH_CAMERA,
    EXPAND, COLLAPSE, MINIMIZE, TOUCH, RECORD, STOP_RECORDING, INCOMING, OUTGOING, CLOCK, BUSY, DONE,
    ERROR, CLOSE, RETRY, RECONNECT,
}

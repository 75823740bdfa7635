/*
 * Immutable snapshot of one call for the UI, covering peer, stage text, audio and video flags,
 * timings and connection details. Changes are made with copy(), which keeps the original startedAt
 * because that default is evaluated only at construction.
 */
package com.welrilio.messenger.calls

data class CallUi(
    val id: String,
    val chat: String,
    val name: String,
    val incoming: Boolean,
    val stage: String,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val connectedAt: Long? = null,
    val endedAt: Long? = null,
    val avatarId: String? = null,
    val route: CallAudioRoute = CallAudioRoute.EARPIECE,
    val ringingSilenced: Boolean = false,
    val startedAt: Long = System.currentTimeMillis(),
    val quality: String? = null,
    val videoCall: Boolean = false,
    val videoSupported: Boolean = false,
    val cameraWanted: Boolean = false,
    val video: VideoState = VideoState(),
    val videoNotice: String? = null,
    val switchingCamera: Boolean = false,
    val connectionMode: CallConnectionMode = CallConnectionMode.RELAY,
    val mediaRoute: CallMediaRoute? = null,
    val connectionIssue: String? = null,
    val audioRoutes: List<CallAudioRoute> = listOf(CallAudioRoute.EARPIECE, CallAudioRoute.SPEAKER)
) {
    /**
     * The call is live only while endedAt is null and stage is none of six fixed end texts, so
     * this check depends on the exact stage wording.
     */
    val live: Boolean
        get() = endedAt == null && stage !in setOf(
            "Звонок завершён", "Нет ответа", "Собеседник занят",
            "Не удалось соединиться", "Звонки пока недоступны", "Вызов отклонён"
        )
}

/*
 * Describes one call log entry and turns it into a read-only system message for the chat timeline.
 * It also saves itself to a JSONObject and loads back from one. The label getter picks one of
 * three text forms from the duration and outcome, and message() puts that text in the message
 * body.
 */
package com.welrilio.messenger.calls

import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.i18n.AppLanguage
import com.welrilio.messenger.i18n.uiText
import org.json.JSONObject

data class CallRecord(
    val id: String,
    val chat: String,
    val name: String,
    val avatar: String?,
    val incoming: Boolean,
    val started: Long,
    val durationSeconds: Long,
    val outcome: String,
    val video: Boolean = false,
    val completed: Boolean = true
) {

    val label: String get() {
        // A non-negative duration counts as a connected call and is shown as minutes and
        // zero-padded seconds, so 125 seconds gives "2:05". A negative duration falls through to
        // the outcome-based forms below.
        if (durationSeconds >= 0) {
            val direction = if (incoming) {
                uiText(R.string.copy_a5675b77e6db, "Входящий")
            } else {
                uiText(R.string.copy_109198ade2ab, "Исходящий")
            }
            return direction + " · %d:%02d".format(durationSeconds / 60, durationSeconds % 60)
        }
        // This special case applies only to incoming calls whose outcome string is exactly this
        // value. Any other outcome gets the direction plus the display text of the outcome,
        // lowercased in the app locale.
        if (incoming && outcome == "Нет ответа") {
            return uiText(R.string.copy_e1693c8dd1aa, "Пропущенный звонок")
        }
        val direction = if (incoming) {
            uiText(R.string.copy_a5675b77e6db, "Входящий")
        } else {
            uiText(R.string.copy_109198ade2ab, "Исходящий")
        }
        return "$direction · ${CallStage.display(outcome).lowercase(AppLanguage.locale)}"
    }

    /**
     * The message is never marked as own, and its sender device id is set to the chat value. Its
     * client id comes from the record id with a "call:" prefix.
     */
    fun message(): Message = Message(
        clientId = "call:$id",
        body = (
            if (video) {
                uiText(R.string.copy_f051f0675e59, "▣ Видеозвонок · ")
            } else {
                "☎ "
            }
            ) + label,
        createdAtMillis = started,
        status = MessageStatus.SENT,
        isOwn = false,
        senderDeviceId = chat,
        systemEvent = true
    )

    fun json(): JSONObject = JSONObject().put("id", id).put("chat", chat).put("name", name).put("avatar", avatar)
        .put("incoming", incoming)
        .put("started", started).put("duration", durationSeconds).put("outcome", outcome).put("video", video)
        .put("completed", completed)

    companion object {
        // A null avatar is not stored by JSONObject.put, so optString returns an empty string, and
        // that becomes null again here. Entries without video or completed keys load as false and
        // true.
        fun from(json: JSONObject): CallRecord = CallRecord(
            json.getString("id"),
            json.getString("chat"),
            json.getString("name"),
            json.optString("avatar").takeIf { it.isNotEmpty() && it != "null" },
            json.getBoolean("incoming"),
            json.getLong("started"),
            json.getLong("duration"),
            json.getString("outcome"),
            json.optBoolean("video", false),
            json.optBoolean("completed", true)
        )
    }
}

/*
 * Keeps a single JSON layout in private preferences that decides which database and drafts names
 * belong to which owner id, which owners' data is archived under which server binding, and whether
 * a switch to a new owner is in progress. A switch is a two-step sequence under
 * PendingEnrollment.commitLock: begin records the pending entry and finish removes it once the
 * caller passes back the same Pending. Every read checks the stored layout, so a damaged layout
 * makes these calls throw instead of picking a wrong file.
 */
package com.welrilio.messenger

import android.content.Context
import android.content.SharedPreferences
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.PendingEnrollment
import java.util.UUID
import org.json.JSONObject

internal object AccountStorage {
    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("account_storage_v1", Context.MODE_PRIVATE)

    /**
     * Returns null only when nothing is stored yet. Otherwise the layout must be version 1, have a
     * legacyOwner id and have an archives object, or this throws.
     */
    private fun read(context: Context): JSONObject? = preferences(context).getString("layout", null)?.let {
        JSONObject(it).also { layout ->
            check(layout.getInt("version") == 1)
            layout.getString("legacyOwner").requireId()
            layout.getJSONObject("archives")
        }
    }

    /**
     * The round trip through UUID rejects anything but the lowercase canonical form, so an
     * uppercase id also fails.
     */
    private fun String.requireId() { require(UUID.fromString(this).toString() == this) }

    private fun write(context: Context, layout: JSONObject) {
        // commit runs synchronously and returns false on failure, which turns into a thrown error
        // instead of a silently lost layout.
        if (!preferences(context).edit().putString("layout", layout.toString()).commit()) {
            error(uiText(R.string.copy_9c13c85e02de, "Не удалось сохранить состояние выхода. Переписка остаётся на телефоне."))
        }
    }

    // The legacy owner keeps the unsuffixed file names; every other owner gets its own.
    fun databaseName(context: Context, owner: String = DeviceIdentity(context).id): String {
        owner.requireId()
        val layout = read(context)
        // With no layout yet, every owner gets "private_messenger.db". Once legacyOwner is A,
        // owner B gets "private_messenger_B.db".
        return if (layout == null || layout.getString("legacyOwner") == owner) "private_messenger.db" else "private_messenger_$owner.db"
    }

    fun draftsName(context: Context, owner: String = DeviceIdentity(context).id): String {
        owner.requireId()
        // Follows the same rule as databaseName: "drafts" when no layout exists or the owner is
        // the legacy one, otherwise "drafts_<owner>".
        return read(context)?.takeIf { it.getString("legacyOwner") != owner }?.let { "drafts_$owner" }
            ?: "drafts"
    }

    fun loggingOut(context: Context) = read(context)?.has("pending") == true

    /**
     * A stored pending entry must hold two valid, different ids, or reading it throws.
     */
    fun pending(context: Context): Pending? = read(context)?.optJSONObject("pending")?.let {
        Pending(it.getString("owner"), it.getString("next"), it.getString("binding")).also { pending ->
            pending.owner.requireId()
            pending.next.requireId()
            check(pending.owner != pending.next)
        }
    }

    // Archives the current owner's data under its server binding and records the switch to a fresh owner id.
    fun begin(context: Context, owner: String, binding: String): Pending = synchronized(PendingEnrollment.commitLock) {
        owner.requireId()
        check(binding.isNotBlank())
        // The first begin creates the layout and makes the outgoing owner the legacyOwner, so that
        // owner keeps the unsuffixed names.
        val layout = read(context) ?: JSONObject().put("version", 1).put("legacyOwner", owner).put("archives", JSONObject())
        check(!layout.has("pending"))
        val archives = layout.getJSONObject("archives")
        // optString gives "" for a missing key, and that is treated as not yet archived. An owner
        // already archived under a different binding is refused.
        val owned = archives.optString(owner).takeIf { it.isNotEmpty() }
        if (owned == null) archives.put(owner, binding)
        else if (owned != binding) error(uiText(R.string.copy_3b8f343e6a1b, "Сохранённая переписка принадлежит другому серверу"))
        val next = UUID.randomUUID().toString()
        layout.put("pending", JSONObject().put("owner", owner).put("next", next).put("binding", binding))
        write(context, layout)
        // Reads the entry back so the returned Pending is exactly what finish will later compare
        // against.
        requireNotNull(pending(context))
    }

    fun finish(context: Context, expected: Pending) = synchronized(PendingEnrollment.commitLock) {
        // Data class equality means all three fields must match the stored entry.
        check(pending(context) == expected)
        val layout = requireNotNull(read(context))
        layout.remove("pending")
        write(context, layout)
    }

    fun archived(context: Context, owner: String, binding: String): Boolean {
        owner.requireId()
        val layout = read(context) ?: return false
        val archives = layout.getJSONObject("archives")
        // False means no archive exists for this owner. A binding mismatch or a missing database
        // file throws instead of returning false.
        val archivedBinding = archives.optString(owner).takeIf { it.isNotEmpty() } ?: return false
        if (archivedBinding != binding) error(uiText(R.string.copy_3b8f343e6a1b, "Сохранённая переписка принадлежит другому серверу"))
        if (!context.getDatabasePath(databaseName(context, owner)).isFile) {
            error(uiText(R.string.copy_82f3fd12b284, "Сохранённая переписка не найдена. Вход не будет перезаписывать её данные."))
        }
        return true
    }

    data class Pending(val owner: String, val next: String, val binding: String)
}

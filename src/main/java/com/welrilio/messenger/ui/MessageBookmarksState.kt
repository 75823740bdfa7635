/*
 * Keeps Compose-observable bookmark state for one owner's conversation in step with the message
 * database. Every database access runs on the IO dispatcher and checks that the owner is still
 * current both before and after the work. A mutex serialises reload, saveMany and save, so their
 * reads and writes never interleave. After each write the bookmark list is read again and replaces
 * messages.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.readMessageBookmarks
import com.welrilio.messenger.data.setMessageBookmark
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class MessageBookmarksState(
    private val context: Context,
    private val owner: String,
    private val conversation: String,
    private val scope: CoroutineScope
) {
    var messages by mutableStateOf<List<Message>>(emptyList()); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var animatedId by mutableStateOf<String?>(null); private set
    /**
     * Bumped on every single save so that a delayed clear can tell whether its highlight is still
     * the latest one.
     */
    var animationRevision by mutableIntStateOf(0); private set
    private val mutex = Mutex()
    // Only the signed-in owner's data may be touched, and not while logging out.
    private fun current() = !AccountStorage.loggingOut(context) && DeviceIdentity(context).id == owner
    /**
     * Opens a fresh MessageDatabase for each call and closes it through use. If the owner changed,
     * a failed check throws IllegalStateException, which reload and save turn into error text.
     */
    private suspend fun <T> database(block: (MessageDatabase) -> T): T = withContext(Dispatchers.IO) {
        check(current())
        MessageDatabase(context, owner).use(block).also { check(current()) }
    }

    suspend fun reload() = mutex.withLock {
        // ensureActive after the read stops a cancelled reload from overwriting messages with a
        // stale list.
        try { val loaded = database { it.readMessageBookmarks(owner, conversation) }; currentCoroutineContext().ensureActive(); messages = loaded; error = null }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = uiText(R.string.copy_f2221018de00, "Не удалось прочитать закладки. Попробуй открыть чат ещё раз.") }
    }
    suspend fun saveMany(ids: Set<String>, saved: Boolean) {
        // Accepts 1 to 100 ids, so an empty set throws before the lock is taken.
        require(ids.size in 1..100); mutex.withLock {
            // All flags are written in one transaction, and a throw ends it without success so
            // none are kept. busy is reset in finally, and the exception reaches the caller.
            busy = true; try { messages = database { db -> val writable = db.writableDatabase; writable.beginTransaction(); try { ids.forEach { db.setMessageBookmark(owner, conversation, it, saved) }; writable.setTransactionSuccessful() } finally { writable.endTransaction() }; db.readMessageBookmarks(owner, conversation) }; error = null } finally { busy = false }
        }
    }
    fun save(id: String, saved: Boolean) {
        // busy is set before launching, so a second tap arriving while any save is running is
        // dropped.
        if (busy) return; busy = true
        scope.launch {
            try {
                mutex.withLock {
                    val loaded = database { db -> db.setMessageBookmark(owner, conversation, id, saved); db.readMessageBookmarks(owner, conversation) }
                    ensureActive()
                    // Unsaving clears animatedId at once, while saving highlights that id.
                    messages = loaded; error = null; animatedId = if (saved) id else null; animationRevision += 1
                    // Clear the highlight later unless a newer change has replaced it.
                    val revision = animationRevision; if (saved) scope.launch { delay(1_400); if (animationRevision == revision) animatedId = null }
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // Reached when the database check fails, a write throws or the read fails; busy is
                // still cleared by finally.
                error = uiText(R.string.copy_b2734a590581, "Не удалось изменить закладку. Сообщение могло быть удалено.")
            } finally { busy = false }
        }
    }
}

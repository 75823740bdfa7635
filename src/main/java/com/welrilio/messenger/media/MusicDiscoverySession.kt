/*
 * Keeps a discovery list of tracks in a StateFlow. open starts a session from local items, and
 * more, when online, loads remote suggestions in a coroutine. That coroutine derives seeds and
 * exclusions from taste records, asks suggest for candidates, filters them, and resolves up to six
 * per call into tracks appended to items. A serial number is copied as a ticket at launch, and
 * open, leave and close bump it so an older coroutine stops writing state.
 */
package com.welrilio.messenger.media

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class MusicDiscoverySession<T : Any>(private val scope: CoroutineScope, private val current: () -> Boolean, private val metadata: (T) -> MusicSeed, private val local: (MusicSeed?, Boolean) -> List<T>, private val taste: suspend () -> List<MusicTaste>, private val collection: () -> List<MusicSeed>, private val suggest: suspend (List<MusicSeed>, List<MusicSeed>, Boolean) -> List<MusicSeed>, private val resolve: suspend (MusicSeed) -> T?) {
    private val mutable = MutableStateFlow(MusicDiscoveryState<T>()); val state = mutable.asStateFlow()
    /**
     * serial changes on every open, leave or close, and each ticket compares against it.
     */
    private var serial = 0L; private var job: Job? = null
    /**
     * pending is the queue of filtered candidates still to resolve; previousMix holds up to 24
     * items from the mix being refreshed, so they are avoided.
     */
    private var pending = emptyList<MusicSeed>(); private var seeds = emptyList<MusicSeed>(); private var excluded = emptyList<MusicSeed>(); private var previousMix = emptyList<MusicSeed>()
    /**
     * Identities already resolved, in order; once it reaches 200 entries, more is turned off for
     * good.
     */
    private val attempted = linkedSetOf<String>()

    fun open(focus: MusicSeed?, online: Boolean, refresh: Boolean = false) {
        // Parsed as !current() || (!refresh && ...): reopening the same focus and online mode of a
        // started session does nothing unless refresh is set.
        if (!current() || !refresh && mutable.value.origin.orEmpty().isNotEmpty() && mutable.value.focus == focus && mutable.value.online == online) return
        // This must run before the state is replaced below, since it reads the old items.
        previousMix = if (refresh) mutable.value.items.orEmpty().takeLast(24).map(metadata) else emptyList()
        job?.cancel(); serial += 1; pending = emptyList(); seeds = emptyList(); excluded = emptyList(); attempted.clear()
        // Online shows 3 local items and leaves the rest to remote loading; offline shows up to 24
        // and sets more to false.
        val first = local(focus, online).distinctBy { metadata(it).identity }.take(if (online) 3 else 24)
        mutable.value = MusicDiscoveryState("vibe:" + UUID.randomUUID(), focus, first, online = online, more = online)
        if (online) more()
    }

    fun more() {
        val value = mutable.value
        if (!current() || value.busy || !value.more || !value.online) return
        val ticket = serial
        mutable.value = value.copy(busy = true, failure = false)
        job = scope.launch {
            try {
                // Taste is reloaded whenever the queue is empty, so each new suggestion round
                // recomputes seeds too.
                if (seeds.isEmpty() || pending.isEmpty()) {
                    val records = taste()
                    if (!isCurrent(ticket)) return@launch settle(ticket)
                    seeds = MusicDiscoveryRanking.seeds(collection(), records, value.focus)
                    excluded = (MusicDiscoveryRanking.exclusions(records) + previousMix).distinctBy { it.identity }.take(48)
                }
                if (seeds.isEmpty()) { mutable.value = mutable.value.copy(more = false); return@launch settle(ticket) }
                if (pending.isEmpty()) {
                    // Avoids the exclusions plus the last 24 shown items, capped at 48 after
                    // deduplication.
                    val avoid = (excluded + mutable.value.items.orEmpty().takeLast(24).map(metadata)).distinctBy { it.identity }.take(48)
                    val added = suggest(seeds, avoid, value.focus == null)
                    if (!isCurrent(ticket)) return@launch settle(ticket)
                    // Drops candidates that are invalid, already tried, excluded, used as seeds or
                    // already shown.
                    pending = added.filter { it.valid() && it.identity !in attempted && it.identity !in excluded.map(MusicSeed::identity) && it.identity !in seeds.map(MusicSeed::identity) && mutable.value.items.orEmpty().none { item -> metadata(item).identity == it.identity } }.distinctBy { it.identity }
                    mutable.value = mutable.value.copy(ai = true)
                    if (pending.isEmpty()) { mutable.value = mutable.value.copy(more = false); return@launch settle(ticket) }
                }
                // batch is the head of pending, so drop(1) per step removes exactly the seed just
                // resolved.
                val batch = pending.take(6)
                batch.forEach {
                    val track = resolve(it)
                    if (!isCurrent(ticket)) return@launch settle(ticket)
                    pending = pending.drop(1); attempted += it.identity
                    // A resolved track is kept only if it matches its seed and is not already
                    // listed.
                    if (track != null && MusicDiscoveryRanking.matches(it, metadata(track)) && mutable.value.items.orEmpty().none { item -> metadata(item).identity == metadata(track).identity }) mutable.value = mutable.value.copy(items = mutable.value.items.orEmpty() + track)
                }
                if (attempted.size >= 200) mutable.value = mutable.value.copy(more = false)
                settle(ticket)
            } catch (error: CancellationException) { settle(ticket); throw error }
            catch (_: Exception) { if (isCurrent(ticket)) mutable.value = mutable.value.copy(failure = true, more = false); settle(ticket) }
            catch (error: Throwable) { settle(ticket); throw error }
        }
    }

    // A ticket stays valid until the session is reopened, left or closed, and while the loading coroutine is active.
    private fun CoroutineScope.isCurrent(ticket: Long) = current() && serial == ticket && isActive
    /**
     * busy is cleared only for the current ticket, so a stale job cannot unlock a newer load.
     */
    private fun settle(ticket: Long) { if (current() && serial == ticket) mutable.value = mutable.value.copy(busy = false) }
    /**
     * Reenables more for online sessions, for example after a failure turned it off.
     */
    fun retry() { if (!current()) return; mutable.value = mutable.value.copy(more = state.value.online); more() }
    fun leave(playingOrigin: String?) {
        // Leaving while this session's origin is playing keeps loading; otherwise the load is
        // cancelled but items stay.
        if (playingOrigin != mutable.value.origin) { serial += 1; job?.cancel(); mutable.value = mutable.value.copy(busy = false) }
    }

    fun close() {
        // Resets the state to an empty MusicDiscoveryState.
        serial += 1; job?.cancel(); pending = emptyList(); seeds = emptyList(); excluded = emptyList(); previousMix = emptyList(); attempted.clear(); mutable.value = MusicDiscoveryState()
    }
}

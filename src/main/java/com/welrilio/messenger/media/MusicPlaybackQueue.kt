/*
 * Keeps a play queue of items with unique keys in two orders: the original order and the play
 * order, which differs only while shuffle is on. Mutators replace both lists with new immutable
 * lists and bump revision. playNext and append stop adding new keys at 10000 items. snapshot and
 * restore copy the state out and back after checking that it is consistent. target walks the play
 * order to find the next or previous playable item under a repeat mode.
 */
package com.welrilio.messenger.media

import kotlin.random.Random

class MusicPlaybackQueue<T>(
    private val key: (T) -> String,
    private val random: Random = Random.Default,
) {
    private var original: List<T> = emptyList()
    private var ordered: List<T> = emptyList()
    private var shuffled = false
    /**
     * Changes on replace, clear and restore, and on other mutators only when they actually change
     * the queue.
     */
    var revision = 0L
        private set

    fun replace(items: List<T>, current: String, shuffle: Boolean) {
        revision += 1
        // Keeps the first item seen for each key.
        original = items.distinctBy(key).toList()
        val currentItem = original.firstOrNull { key(it) == current }
        ordered = if (shuffle && currentItem != null) {
            // The current item leads and the rest are shuffled; for example, [a,b,c] with current
            // b becomes b followed by a and c in random order.
            listOf(currentItem) + original.filterNot { key(it) == current }.shuffled(random)
        } else {
            original
        }
        shuffled = shuffle
    }

    fun shuffle(enabled: Boolean, current: String?) {
        if (enabled == shuffled) return
        revision += 1
        val index = ordered.indexOfFirst { key(it) == current }
        ordered = when {
            !enabled -> original
            // A null or unknown current gives index -1, so the whole list is shuffled.
            index < 0 -> ordered.shuffled(random)
            else -> ordered.take(index + 1) + ordered.drop(index + 1).shuffled(random)
        }
        shuffled = enabled
    }

    fun contains(current: String): Boolean = ordered.any { key(it) == current }

    fun snapshot(): MusicQueueSnapshot<T> = MusicQueueSnapshot(original.toList(), ordered.toList(), shuffled)

    fun playNext(item: T, current: String): Boolean {
        val itemKey = key(item)
        if (itemKey == current || !contains(current)) return false
        // A full queue (10000 items) only accepts items it already holds.
        if (original.size >= 10000 && !contains(itemKey)) return false
        original = insert(item, itemKey, current, original)
        ordered = insert(item, itemKey, current, ordered)
        revision += 1
        return true
    }

    private fun insert(item: T, itemKey: String, current: String, list: List<T>): List<T> =
        list.filterNot { key(it) == itemKey }.toMutableList().also { it.add(it.indexOfFirst { x -> key(x) == current } + 1, item) }

    fun append(items: List<T>): Boolean {
        val known = original.mapTo(HashSet()) { key(it) }
        // HashSet.add returns false for keys already queued or repeated within items, which
        // filters them out.
        val fresh = items.filter { known.add(key(it)) }
            .take((10000 - original.size).coerceAtLeast(0))
        if (fresh.isEmpty()) return false
        original = original + fresh
        ordered = ordered + if (shuffled) fresh.shuffled(random) else fresh
        revision += 1
        return true
    }

    fun moveUpcoming(itemKey: String, before: String?, current: String): Boolean {
        val currentIndex = ordered.indexOfFirst { key(it) == current }
        val from = ordered.indexOfFirst { key(it) == itemKey }
        val targetIndex = before?.let { target -> ordered.indexOfFirst { key(it) == target } } ?: ordered.size
        // Only items after the current one may move, and only to a place after it; a null before
        // means the end.
        if (currentIndex < 0 || from <= currentIndex || targetIndex <= currentIndex || itemKey == before) return false
        val next = ordered.toMutableList()
        val moved = next.removeAt(from)
        // The position is looked up again after removal because the indices have shifted; for
        // example, moving x before z in [c,x,y,z] gives [c,y,x,z].
        val insertion = before?.let { target -> next.indexOfFirst { key(it) == target } } ?: next.size
        next.add(insertion, moved)
        if (next == ordered) return false
        ordered = next.toList()
        // Unshuffled, the original order follows the move, so it survives turning shuffle on and
        // off.
        if (!shuffled) original = ordered
        revision += 1
        return true
    }

    fun restore(snapshot: MusicQueueSnapshot<T>) {
        val originalKeys = snapshot.original.map(key)
        require(originalKeys.size <= 10000 && originalKeys.distinct().size == originalKeys.size)
        val orderedKeys = snapshot.ordered.map(key)
        require(orderedKeys.toSet() == originalKeys.toSet() && snapshot.ordered.size == originalKeys.size)
        // An unshuffled snapshot must have identical orders.
        require(snapshot.shuffled || orderedKeys == originalKeys)
        revision += 1
        original = snapshot.original.toList()
        ordered = snapshot.ordered.toList()
        shuffled = snapshot.shuffled
    }

    fun target(
        current: String,
        direction: Int,
        repeat: MusicRepeatMode,
        allowed: (T) -> Boolean,
        completed: Boolean = false,
    ): T? {
        if (direction !in setOf(-1, 1)) return null
        val index = ordered.indexOfFirst { key(it) == current }
        if (index < 0) return null
        if (completed && repeat == MusicRepeatMode.ONE && allowed(ordered[index])) return ordered[index]
        val size = ordered.size
        for (step in 1..size) {
            val candidate = index + direction * step
            if (repeat != MusicRepeatMode.ALL && (candidate !in ordered.indices)) return null
            // Floor modulo maps out-of-range steps back into the list; for example, size 5 and
            // candidate -1 give 4.
            val wrapped = ((candidate % size) + size) % size
            // Looping back to the current item means nothing else qualified; after completion the
            // current item itself may be returned.
            if (!completed && wrapped == index) return null
            if (allowed(ordered[wrapped])) return ordered[wrapped]
        }
        return null
    }

    fun clear() {
        revision += 1
        original = emptyList()
        ordered = emptyList()
        shuffled = false
    }
}

/*
 * Runs a music search from typed or submitted query text and publishes each stage to a StateFlow
 * that callers observe. updateQuery waits debounceMillis before searching, while submit searches
 * at once. Every new request, pause or close increments requestNumber, so a coroutine whose
 * captured number no longer matches drops its result instead of overwriting newer state. If
 * currentAccount returns false, before or during a search, the session closes for good.
 */
package com.welrilio.messenger.media

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MusicSearchSession(
    private val scope: CoroutineScope,
    private val search: suspend (String) -> MusicSearchResults,
    private val currentAccount: () -> Boolean,
    private val debounceMillis: Long = 700L
) {
    private val _state = MutableStateFlow(MusicSearchState())
    val state: StateFlow<MusicSearchState> = _state.asStateFlow()

    /**
     * A coroutine copies this value at launch and writes state only while it still matches, so a
     * late result from a superseded search is discarded even if its cancellation has not yet
     * landed.
     */
    private var requestNumber: Long = 0L
    private var job: Job? = null
    private var closed = false

    fun updateQuery(query: String) {
        request(query, immediate = false, bypassCompletedQuery = false)
    }

    fun submit(query: String) {
        request(query, immediate = true, bypassCompletedQuery = true)
    }

    fun pause() {
        // Results in COMPLETE or FAILED state are kept. After a pause the query stays but the
        // phase is IDLE, so a repeat of the same query passes the duplicate check below and
        // searches again.
        if (_state.value.phase !in setOf(MusicSearchPhase.DEBOUNCING, MusicSearchPhase.SEARCHING)) return
        requestNumber += 1
        job?.cancel()
        job = null

        _state.value = _state.value.copy(phase = MusicSearchPhase.IDLE)
    }

    private fun request(query: String, immediate: Boolean, bypassCompletedQuery: Boolean) {
        if (closed) return
        if (!currentAccount()) {
            close()
            return
        }

        val value = query.trim()
        // The length is checked after trimming, so "  a  " becomes "a" with length 1. That cancels
        // any pending search and leaves an empty idle state holding "a".
        if (value.length !in 2..160 || value.any(Char::isISOControl)) {
            requestNumber += 1
            job?.cancel()
            job = null
            _state.value = MusicSearchState(query = value)
            return
        }

        val current = _state.value
        // With the same query, COMPLETE and SEARCHING are never restarted, even by submit.
        // DEBOUNCING is skipped only when typing, so submit cuts the wait short. FAILED is retried
        // only by submit.
        if (value == current.query) {
            when {
                current.phase == MusicSearchPhase.COMPLETE -> return
                current.phase == MusicSearchPhase.SEARCHING -> return
                current.phase == MusicSearchPhase.DEBOUNCING && !immediate -> return
                current.phase == MusicSearchPhase.FAILED && !bypassCompletedQuery -> return
            }
        }

        requestNumber += 1
        val expected = requestNumber
        job?.cancel()
        _state.value = MusicSearchState(
            query = value,
            phase = if (immediate) MusicSearchPhase.SEARCHING else MusicSearchPhase.DEBOUNCING
        )

        job = scope.launch {
            try {
                if (!immediate) {
                    delay(debounceMillis)
                }
                ensureActive()
                if (!currentAccount()) {
                    close()
                    return@launch
                }
                // This check runs after the delay, so a request replaced during the debounce
                // window never reaches search.
                if (expected != requestNumber) return@launch
                _state.value = MusicSearchState(query = value, phase = MusicSearchPhase.SEARCHING)

                val results = search(value)
                ensureActive()
                if (!currentAccount()) {
                    close()
                    return@launch
                }
                if (expected != requestNumber || closed) return@launch
                _state.value = MusicSearchState(
                    query = value,
                    results = results,
                    phase = MusicSearchPhase.COMPLETE
                )
            } catch (cancelled: CancellationException) {
                // Rethrowing keeps cancellation from being recorded as a FAILED search.
                throw cancelled
            } catch (_: Exception) {
                // Only the latest live request may show a failure. A failure of an older request
                // is dropped silently.
                if (expected == requestNumber && !closed) {
                    if (currentAccount()) {
                        _state.value = MusicSearchState(query = value, phase = MusicSearchPhase.FAILED)
                    } else {
                        close()
                    }
                }
            } finally {
                // This only clears the job reference when no newer request has replaced it, so a
                // finishing old coroutine cannot forget the newer job.
                if (expected == requestNumber) {
                    job = null
                }
            }
        }
    }

    /**
     * Closing is final: closed is never reset, so any later updateQuery or submit returns at once.
     */
    fun close() {
        closed = true
        requestNumber += 1L
        job?.cancel()
        job = null
        _state.value = MusicSearchState()
    }
}

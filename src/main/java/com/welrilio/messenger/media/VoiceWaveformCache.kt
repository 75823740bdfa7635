/*
 * Produces the amplitude list for a voice attachment, decrypting and decoding its audio only when
 * the stored waveform needs repair. Results live in a shared LRU cache, and concurrent requests
 * for the same key share one lazy Deferred held in inFlight, all guarded by one lock. Decodes run
 * one at a time behind a mutex, and a semaphore of eight bounds how many decode jobs can be
 * outstanding. invalidate and clear drop entries and cancel pending work; clear also bumps
 * generation so a decode finishing afterwards refuses to store its result.
 */
package com.welrilio.messenger.media

import android.content.Context
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

object VoiceWaveformCache {
    private data class Key(
        val owner: String,
        val attachment: String,
        val binding: String,
    )

    private val cache = LinkedHashMap<Key, List<Int>>(48, .75f, true)
    private val inFlight = LinkedHashMap<Key, Deferred<List<Int>>>()
    private val workers = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val decoding = Mutex()
    private val capacity = Semaphore(8)
    private val lock = Any()
    private var generation = 0L

    /**
     * The binding digest covers owner, server and voice body, so a change in any of them gives a
     * new key instead of a stale hit.
     */
    private fun key(owner: String, server: String, voice: Voice) = Key(
        owner = owner,
        attachment = voice.id,
        binding = Photo.digest("$owner\n$server\n${voice.body()}".toByteArray()),
    )

    suspend fun display(context: Context, owner: String, voice: Voice): List<Int> =
        withContext(Dispatchers.IO) {
            if (!VoiceEnvelope.needsRepair(voice.waveform)) return@withContext VoiceEnvelope.compact(voice.waveform)
            val appContext = context.applicationContext
            val server = NetworkConfig.fromBuild().encryptionServerId
            val key = key(owner, server, voice)
            val files = PhotoFiles(appContext, owner)
            check(
                DeviceIdentity(appContext).id == owner && files.exists(voice)
            ) { "Check failed." }
            // This first look-up takes no permit, so cache hits and joins of a running decode
            // never wait on the semaphore.
            synchronized(lock) {
                cache[key]?.let { return@withContext it }
                inFlight[key]
            }?.let { return@withContext it.await() }

            capacity.acquire()
            var queued = false
            val job = try {
                synchronized(lock) {
                    // Checked again because another caller may have filled the entry while this
                    // one waited for a permit; returning here leaves queued false, so the finally
                    // releases the permit.
                    cache[key]?.let { return@withContext it }
                    inFlight[key] ?: run {
                        val expected = generation
                        // LAZY start keeps the body from running until the inFlight entry and the
                        // completion handler are in place.
                        workers.async(start = CoroutineStart.LAZY) {
                            decoding.withLock {
                                // A job cancelled while waiting for the mutex stops here before
                                // any decryption.
                                coroutineContext.ensureActive()
                                check(
                                    DeviceIdentity(appContext).id == owner && files.exists(voice)
                                ) { "Check failed." }
                                var decrypted: ByteArray? = null
                                val plain: List<Int> = try {
                                    decrypted = voice.decrypt(server, files.bytes(voice))
                                    VoicePcmEnvelope.decode(requireNotNull(decrypted))
                                } finally {
                                    // Wipe the decrypted audio once it is no longer needed
                                    decrypted?.fill(0)
                                }
                                coroutineContext.ensureActive()
                                val self = coroutineContext[Job]
                                check(
                                    DeviceIdentity(appContext).id == owner && files.exists(voice)
                                ) { "Check failed." }
                                synchronized(lock) {
                                    // Fails if clear ran since this job was created or invalidate
                                    // removed its entry, so awaiting callers get an error and
                                    // nothing is cached.
                                    check(generation == expected && inFlight[key] === self) {
                                        "Voice waveform was invalidated"
                                    }
                                    cache[key] = plain
                                    // With 48 entries, storing a 49th removes exactly the least
                                    // recently used one.
                                    while (cache.size > 48) cache.remove(cache.keys.first())
                                }
                                plain
                            }
                        }
                    }.also { created ->
                        inFlight[key] = created
                        // From here the completion handler owns the permit release.
                        queued = true
                        created.invokeOnCompletion {
                            // The identity test keeps a newer job for the same key, started after
                            // invalidate, from losing its entry.
                            synchronized(lock) { if (inFlight[key] === created) inFlight.remove(key) }
                            capacity.release()
                        }
                        created.start()
                    }
                }
            } finally {
                if (!queued) capacity.release()
            }
            // If invalidate or clear cancelled the job, this await throws.
            job.await()
        }

    fun invalidate(owner: String, attachment: String) {
        synchronized(lock) {
            // The keys are copied into a list first, so removing from inFlight does not disturb
            // iteration.
            inFlight.keys.filter { it.owner == owner && it.attachment == attachment }
                .forEach { inFlight.remove(it)?.cancel() }
            cache.keys.removeAll { it.owner == owner && it.attachment == attachment }
        }
    }

    fun clear() {
        synchronized(lock) {
            generation += 1
            cache.clear()
            val cancelled = inFlight.values.toList()
            inFlight.clear()
            cancelled.forEach(Deferred<List<Int>>::cancel)
        }
    }
}

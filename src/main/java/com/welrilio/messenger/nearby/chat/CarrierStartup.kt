/*
 * Runs each action on a single daemon worker thread while the caller blocks, rethrowing the
 * action's own exception; an interrupted caller cancels the action and keeps its interrupt flag,
 * and close stops the worker.
 */
package com.welrilio.messenger.nearby.chat

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

internal class CarrierStartup : AutoCloseable {
    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "shumim-carrier-startup").apply { isDaemon = true } }
    fun <T> call(action: () -> T): T {
        val future = executor.submit<T> { action() }
        return try { future.get() } catch (error: ExecutionException) { throw requireNotNull(error.cause) } catch (error: InterruptedException) { future.cancel(true); Thread.currentThread().interrupt(); throw error }
    }
    override fun close() { executor.shutdownNow() }
}

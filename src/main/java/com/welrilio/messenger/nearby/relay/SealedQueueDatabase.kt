/*
 * Abstracts a SQL store: run statements, read rows as lists of values, and run blocks in
 * transactions.
 */
package com.welrilio.messenger.nearby.relay

interface SealedQueueDatabase : AutoCloseable {
    fun exec(sql: String, args: List<Any?> = emptyList())

    fun query(sql: String, args: List<Any?> = emptyList()): List<List<Any?>>

    fun <T> transaction(block: () -> T): T
}

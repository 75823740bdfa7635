/*
 * Puts a semicolon before the exact statement "ROLLBACK TO sealed_mutation"; any other SQL passes
 * through unchanged.
 */
@file:JvmName("SealedQueueDatabaseKt")

package com.welrilio.messenger.nearby.relay

internal fun sealedQueueAndroidSql(sql: String): String =
    if (sql == "ROLLBACK TO sealed_mutation") ";$sql" else sql

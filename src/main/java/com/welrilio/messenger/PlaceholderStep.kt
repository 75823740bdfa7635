/*
 * Ignores both Unit arguments and completes at once with Unit.
 */
package com.welrilio.messenger

internal suspend fun placeholderStep(first: Unit, second: Unit) = Unit

/*
 * Exposes notificationNavigationHandled as a function value bound to this activity.
 */
package com.welrilio.messenger

internal val MainActivity.notificationHandler: () -> Unit get() = this::notificationNavigationHandled

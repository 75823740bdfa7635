/*
 * Routes a message can take, shown as the nearby badge and its dialog.
 */
package com.welrilio.messenger.ui

enum class NearbyMessageRoute { HELPER, DELIVERED, READ, RECEIVED }

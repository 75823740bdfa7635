/*
 * Delivery states of a message, copied onto each projected reaction.
 */
package com.welrilio.messenger.data

enum class MessageStatus { PENDING, FAILED, SENT, DELIVERED, READ }

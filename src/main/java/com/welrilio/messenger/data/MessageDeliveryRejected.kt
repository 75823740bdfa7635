/*
 * Carries a rejection reason and uses its name as the message.
 */
package com.welrilio.messenger.data

class MessageDeliveryRejected(val reason: Reason) : IllegalArgumentException(reason.name) {
    enum class Reason { INVALID, STASH }
}

package com.welrilio.messenger.data

/** The mutually exclusive delivery routes. */
enum class MessageDeliveryRoute {
    APP_ONLY,
    DEVICE_REQUIRED,
}

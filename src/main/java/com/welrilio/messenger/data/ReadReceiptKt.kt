/*
 * Returns a receipt only from an authenticated sender device. Own receipts must come from the
 * owner device and must not be delivery receipts. Other receipts must come from a listed reader
 * other than the owner.
 */
@file:JvmName("ReadReceiptKt")

package com.welrilio.messenger.data

fun authorizedDeviceReceipt(
    owner: String,
    message: Message,
    readers: Set<String>,
): ReadReceipt? {
    val receipt = ReadReceipt.from(message) ?: return null
    if (!message.deviceAuthenticated) return null
    val sender = message.senderDeviceId ?: return null
    if (message.isOwn) {
        if (sender != owner || receipt.delivered) return null
    } else {
        if (sender !in readers || sender == owner) return null
    }
    return receipt
}

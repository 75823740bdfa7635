/*
 * Builds the item-content lambda for a lazy chat list: for each index it reads the dated message,
 * asks the arrival tracker whether that message should animate, marks its arrival as consumed
 * after composition, and wraps the caller's content in the arrival animation.
 */
package com.welrilio.messenger.ui

import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import com.welrilio.messenger.data.Message

internal fun chatScreenItemContent(
    items: List<DatedMessage>,
    arrivals: MessageArrivals,
    highlightedMessageId: MutableState<String?>,
    messageContent: @Composable (DatedMessage, Message) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit {
    return { index ->
        val row = items[index];
        val message = row.message;
        // Whether the message still plays its arrival animation, decided once per client id.
        val pending = remember(message.clientId) {
            arrivals.pending(message.clientId, SystemClock.elapsedRealtime())
        };
        // Runs after each successful composition of this row, so pending has already been read and
        // remembered before consume is called for the same client id.
        SideEffect {
            arrivals.consume(message.clientId, SystemClock.elapsedRealtime());
        };
        // The highlighted message is drawn above its neighbours.
        MessageArrival(
            pending,
            message.isOwn,
            Modifier.zIndex(if (highlightedMessageId.value == message.clientId) 1f else 0f),
        ) {
            messageContent(row, message);
        };
    }
}

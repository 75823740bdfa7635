/*
 * Starts a repository sync on the view model scope without blocking the caller.
 */
package com.welrilio.messenger

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun ChatViewModel.syncAfterGesture() {
    viewModelScope.launch {
        repository.syncNow(true)
    }
}

package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry
import kotlinx.coroutines.CoroutineScope

internal class SaveOfflineOperation(
    private val library: Shumoteka,
    private val entry: ShumotekaEntry,
    private val scope: CoroutineScope,
    private val operationError: MutableState<String?>,
    private val context: Context,
    private val owner: String,
) : () -> Unit {
    /**
     * Plain UI callback; the suspending save is handed to operation with scope, error state,
     * context and owner.
     */
    override fun invoke() {
        operation(scope, operationError, context, owner, SaveOfflineAction(library, entry))
    }
}

/*
 * Plain click callback that runs offline removal of one entry through operation, so it starts only
 * for the current owner, clears the old error first and reports failure into operationError.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry
import kotlinx.coroutines.CoroutineScope

internal class RemoveOfflineOperation(
    private val library: Shumoteka,
    private val entry: ShumotekaEntry,
    private val scope: CoroutineScope,
    private val operationError: MutableState<String?>,
    private val context: Context,
    private val owner: String,
) : () -> Unit {
    override fun invoke() {
        operation(scope, operationError, context, owner, RemoveOfflineAction(library, entry))
    }
}

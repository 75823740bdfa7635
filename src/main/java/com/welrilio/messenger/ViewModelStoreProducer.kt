/*
 * Supplies the activity's own view-model store, so the view models are scoped to that activity.
 */
package com.welrilio.messenger

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}

/*
 * Submits through the controller and changes no screen state.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.network.ShumRecoveryController

internal suspend fun submitOnly(controller: ShumRecoveryController) {
    controller.submit()
}

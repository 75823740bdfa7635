/*
 * Lets the update dialog's install action call the activity's installUpdate.
 */
package com.welrilio.messenger

class InstallUpdateReference(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() {
        activity.installUpdate()
    }
}

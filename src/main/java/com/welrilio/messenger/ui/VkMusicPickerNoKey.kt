/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.welrilio.messenger.ui

internal object VkMusicPickerNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

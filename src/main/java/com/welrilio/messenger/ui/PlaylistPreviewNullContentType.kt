/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.welrilio.messenger.ui

private object PlaylistPreviewNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}

/*
 * Flushes the cookie store once an asynchronous cookie operation completes, whatever result it
 * reports.
 */
package com.welrilio.messenger.ui

import android.webkit.CookieManager
import android.webkit.ValueCallback

internal class CookieFlushCallback(
    private val cookies: CookieManager,
) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        cookies.flush()
    }
}

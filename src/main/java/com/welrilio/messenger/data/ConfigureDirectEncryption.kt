package com.welrilio.messenger.data

import com.welrilio.messenger.network.DirectEncryption

private suspend fun configureDirectEncryption(
    restartToken: String?,
    crypto: DirectEncryption,
    id: String,
    retry: Boolean,
    displayedCode: String?
) {
    // Order matters: restart token, then retry, then start without a displayed code, else verify.
    when {
        restartToken != null -> {
            crypto.restart(id, restartToken)
        }
        retry -> {
            crypto.retry(id)
        }
        displayedCode == null -> {
            crypto.start(id)
        }
        else -> {
            crypto.verify(id, displayedCode)
        }
    }
}

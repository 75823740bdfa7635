package com.welrilio.messenger.media

/**
 * Carries a ShareFailure and uses its name as the exception message.
 */
internal class IncomingShareException(val reason: ShareFailure) : IllegalArgumentException(reason.name)

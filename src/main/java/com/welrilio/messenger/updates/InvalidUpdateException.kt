/*
 * Exception that carries an UpdateFailure reason, CORRUPT_DOWNLOAD by default, and uses that
 * reason's name as its message.
 */
package com.welrilio.messenger.updates

class InvalidUpdateException(
    val reason: UpdateFailure = UpdateFailure.CORRUPT_DOWNLOAD
) : Exception(reason.name)

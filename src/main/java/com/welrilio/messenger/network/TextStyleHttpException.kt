/*
 * IOException tagged with a TextStyleFailure, whose message holds the lowercased reason name.
 */
package com.welrilio.messenger.network

import java.io.IOException

class TextStyleHttpException(val reason: TextStyleFailure) : IOException("Text style ${reason.name.lowercase()}")

/*
 * Holds a message mapping that ignores its input and returns null.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.data.Message

internal val chatScreenItems_return_null_null:(Message?) ->Message? = { message:Message? -> null }

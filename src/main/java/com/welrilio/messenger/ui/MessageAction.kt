/*
 * Enumerates eight message actions, with two kinds of deletion: DELETE_ALL and DELETE_LOCAL.
 */
package com.welrilio.messenger.ui

internal enum class MessageAction { REPLY, FORWARD, EDIT, COPY, DELETE_ALL, DELETE_LOCAL, RETRY, SELECT }

/*
 * Enumerates four paper kinds: Tag, Sheet, Folded and Envelope.
 */
package com.welrilio.messenger.ui

enum class NumberPaperKind { Tag, Sheet, Folded, Envelope }

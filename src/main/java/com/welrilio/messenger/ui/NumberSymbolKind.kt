/*
 * Enumerates ten symbol kinds, from Key and Lock to Copy.
 */
package com.welrilio.messenger.ui

enum class NumberSymbolKind { Key, Lock, Envelope, Restored, Rejected, Clock, Warning, Offline, Back, Copy }

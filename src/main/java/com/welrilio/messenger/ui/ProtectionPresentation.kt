/*
 * The three ways protection is shown, chosen by protectionPresentation.
 */
package com.welrilio.messenger.ui

internal enum class ProtectionPresentation { PROTECTED, AUTOMATIC, ATTENTION }

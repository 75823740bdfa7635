/*
 * Holds a source span from start up to, but not including, end, paired with the Expression it
 * covers.
 */
package com.welrilio.messenger.ui

data class ExpressionRange(val start: Int, val end: Int, val item: Expression)

/*
 * Gets the ExpressionCatalog through ExpressionCatalog.get; a null receiver throws
 * NullPointerException.
 */
package com.welrilio.messenger.ui

import android.content.Context

internal fun Context?.loadExpressionCatalog(): ExpressionCatalog = ExpressionCatalog.get(this!!)

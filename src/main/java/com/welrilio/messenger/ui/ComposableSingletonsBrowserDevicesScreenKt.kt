/*
 * Keeps composable lambdas as fields of one object, so each is built once and every caller reusing
 * a field gets the same instance. Most fields are RowScope extensions showing one Text whose
 * string comes from linkText with a resource id, so they fit row-shaped slots such as button
 * content. The last two differ: one forwards a string callback to the QR camera, and one draws a
 * fixed-size back symbol.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R

internal object ComposableSingletonsBrowserDevicesScreenKt {
  /**
   * The RowScope receiver means this lambda can only be passed where a Row-scoped content slot is
   * expected.
   */
  @JvmField
  internal val cancelLabel: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_cancel)) }

  /**
   * Same text as cancelLabel, but a separate instance, so the two are not reference-equal.
   */
  @JvmField
  internal val cancelLabelAlt: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_cancel)) }

  @JvmField
  internal val cancelPendingLabel: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_cancel_pending)) }

  @JvmField
  internal val disconnectLabel: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_disconnect)) }

  @JvmField
  internal val historyDoneLabel: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_history_done)) }

  @JvmField
  internal val historyOpenLabel: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_history_open)) }

  @JvmField
  internal val historySendLabel: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_history_send)) }

  /**
   * Shows the same label as disconnectLabel but is a separate object, so the two are not
   * reference-equal.
   */
  @JvmField
  internal val disconnectLabelAlt: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_disconnect)) }

  @JvmField
  internal val cameraAllowLabel: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_camera_allow)) }

  @JvmField
  internal val connectLabel: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_connect)) }

  @JvmField
  internal val retryLabel: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_retry)) }

  /**
   * The String callback is handed unchanged to BrowserQrCamera. The lambda only wraps that call,
   * so any value the camera reports goes straight to the caller's updateQr.
   */
  @JvmField
  internal val qrCamera: @Composable (Function1<String, Unit>) -> Unit =
      @Composable { updateQr ->
      BrowserQrCamera(updateQr) }

  /**
   * Unlike the labels, this has no RowScope receiver, so it fits a plain composable slot; the
   * symbol is always 24 dp square.
   */
  @JvmField
  internal val backSymbol: @Composable () -> Unit =
      @Composable { NumberSymbol(NumberSymbolKind.Back, Modifier.size(24.dp)) }
}

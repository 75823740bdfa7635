package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R

/**
 * RowScope content lambdas; none captures state, so each field is built once and reused across
 * recompositions.
 */
internal object ComposableSingletonsBrowserDevicesScreenKt {
  @JvmField
  internal val lambda1381817680: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_cancel)) }

  @JvmField
  internal val lambda44578158: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_cancel)) }

  @JvmField
  internal val lambda471874088: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_cancel_pending)) }

  @JvmField
  internal val lambda932720182: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_disconnect)) }

  @JvmField
  internal val lambda1717730054: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_history_done)) }

  @JvmField
  internal val lambda633183753: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_history_open)) }

  @JvmField
  internal val lambda1864039323: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_history_send)) }

  /**
   * Shows the same label as lambda932720182 but is a separate object, so the two are not
   * reference-equal.
   */
  @JvmField
  internal val lambda1004532135: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_disconnect)) }

  @JvmField
  internal val lambda1843210253: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_camera_allow)) }

  @JvmField
  internal val lambda396158556: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_connect)) }

  @JvmField
  internal val lambda1966259100: @Composable @ExtensionFunctionType (RowScope.() -> Unit) =
      @Composable { Text(linkText(R.string.link_retry)) }

  /**
   * The QR update callback arrives as a parameter instead of being captured, which keeps this
   * lambda a single shared instance.
   */
  @JvmField
  internal val lambda732960440: @Composable (Function1<String, Unit>) -> Unit =
      @Composable { updateQr ->
      BrowserQrCamera(updateQr) }

  /**
   * Content with no receiver or parameters; the back symbol size is fixed at 24 dp.
   */
  @JvmField
  internal val lambda733465595: @Composable () -> Unit =
      @Composable { NumberSymbol(NumberSymbolKind.Back, Modifier.size(24.dp)) }
}

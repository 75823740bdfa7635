/*
 * Holds three composable content lambdas as fields of one object, so each is created once and can
 * be reused. The first is a block explaining what a nearby helper can and cannot see. The second
 * is a label for cancelling a nearby transfer. The third is a back symbol. Every string comes from
 * uiText, given a resource id and a Russian literal.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object `ComposableSingletons$NearbyUnifiedDialogKt` {
  /**
   * The ColumnScope receiver lets this block nest inside a caller's column.
   */
  val `lambda$_1268390801`: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.padding(17.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text(
        uiText(R.string.copy_b65d21c623f6, "Помощник несёт. Собеседник читает."),
        fontWeight = FontWeight.Bold,
      )
      Text(
        uiText(
          R.string.copy_e71c2309523a,
          "Текст и постоянные идентификаторы отправителя, получателя и чата скрыты. Незаметно изменить сообщение помощник тоже не может.",
        )
      )
      // This note on what stays visible is drawn muted and small, setting it apart from the two
      // statements above.
      Text(
        uiText(
          R.string.copy_044eb86ce7b2,
          "Видимыми остаются размер, время передачи и временные обозначения пакетов. Сервер, выдавший удостоверение, знает его владельца.",
        ),
        color = SettingsMuted,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }

  /**
   * The RowScope receiver suits a row slot such as button content.
   */
  val `lambda$_1175623186`: @Composable RowScope.() -> Unit = {
    Text(uiText(R.string.copy_da7312bc394c, "Отменить передачу рядом"))
  }

  val `lambda$_166671216`: @Composable () -> Unit = {
    NumberSymbol(
      NumberSymbolKind.Back,
      Modifier.size(25.dp).semantics {
        // Gives the symbol a spoken label, because NumberSymbol is passed no text here.
        contentDescription = uiText(R.string.copy_1a9fb1f3cf8e, "Назад")
      },
    )
  }
}

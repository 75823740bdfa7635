/*
 * Builds the body of a settings card as one cached composable lambda. It stacks three numbered
 * route diagrams and a bold closing note in a padded column, with faint dividers between them.
 * Each diagram goes through NearbyRouteScheme, which takes a step number, a title, an ordered list
 * of node labels and a caption. Every label comes from uiText with a string resource id and a
 * Russian string.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * Holds the card content in an object so that each composition reuses one lambda instance,
 * registered under a fixed integer key, rather than building a new one.
 */
internal object `ComposableSingletons$NearbyHelpSchemesKt` {
    // Settings card content: the three delivery routes for nearby messages.
    @Suppress("UNCHECKED_CAST")
    internal var `lambda$838935503`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 838935503,
        tracked = false,
        block = @Composable fun ColumnScope.() {
            // Pads the content by 18dp and puts a 14dp gap between every child, dividers included,
            // so each of the seven children gets the same spacing, with all of them aligned to the
            // start edge.
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Step 1 has only two nodes, the user and the recipient, which shows a direct link
                // between phones with no hop in between.
                NearbyRouteScheme(
                    step = 1,
                    title = uiText(R.string.copy_5584634449ca, "Рядом — напрямую"),
                    nodes = listOf(
                        uiText(R.string.copy_f9e361994e7b, "Ты"),
                        uiText(R.string.copy_3e11bacc901c, "Свой")
                    ),
                    caption = uiText(R.string.copy_b22cb4ddef47, "Wi-Fi Direct соединяет телефоны. Роутер и интернет не нужны.")
                )
                // Draws the divider in numberInk at 15% alpha, so it stays faint against the card;
                // the two later dividers use the same tint.
                HorizontalDivider(color = numberInk.copy(alpha = 0.15f))
                // Step 2 lists the helper label twice with the same resource id, so the diagram
                // shows the package passing through two intermediaries before it reaches the
                // recipient.
                NearbyRouteScheme(
                    step = 2,
                    title = uiText(R.string.copy_75c5f4bf761d, "Через помощников"),
                    nodes = listOf(
                        uiText(R.string.copy_f9e361994e7b, "Ты"),
                        uiText(R.string.copy_b798a37544b6, "Помощник"),
                        uiText(R.string.copy_b798a37544b6, "Помощник"),
                        uiText(R.string.copy_3e11bacc901c, "Свой")
                    ),
                    caption = uiText(R.string.copy_640c407e3919, "При встречах посылка переходит дальше. Помощники могут быть незнакомыми и встречаться в разное время.")
                )
                HorizontalDivider(color = numberInk.copy(alpha = 0.15f))
                // Step 3 starts at a helper rather than the user, then passes through the internet
                // to the recipient.
                NearbyRouteScheme(
                    step = 3,
                    title = uiText(R.string.copy_c97095b94b80, "Помощник вышел в интернет"),
                    nodes = listOf(
                        uiText(R.string.copy_b798a37544b6, "Помощник"),
                        uiText(R.string.copy_eb9b40bded43, "Интернет"),
                        uiText(R.string.copy_3e11bacc901c, "Свой")
                    ),
                    caption = uiText(R.string.copy_6f4c1ad319d3, "Зашифрованная посылка продолжит путь через сервер.")
                )
                HorizontalDivider(color = numberInk.copy(alpha = 0.15f))
                // A closing note, not a numbered step, set in bold bodySmall below the last
                // divider.
                Text(
                    text = uiText(R.string.copy_efbdf7f41148, "Текст зашифрован · Нет пути — ждёт"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    ) as Function3<ColumnScope, Composer, Int, Unit>
        /**
         * Only code inside this object can replace the lambda; callers can only read the current
         * instance.
         */
        private set
}

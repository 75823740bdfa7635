/*
 * Draws one emoji cell of a lazy grid. The grid passes an index, and the Expression at that index
 * is drawn in a square box. A click on the box runs a ChooseExpressionClick built from that
 * expression, insert, prefs and the recent-list state.
 */
package com.welrilio.messenger.ui

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

class ExpressionEmojiItemsContent(private val items: List<Expression>, private val prefs: SharedPreferences, private val insert: Function1<Expression, Unit>, private val recent: MutableState<List<String>>) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, it: Int) {
        // An index outside items throws, so the grid's item count must match items.size.
        val expression = this.items[it]
        val modifier = Modifier.aspectRatio(1.0f)
        // The handler is kept across recompositions until prefs, insert or expression changes;
        // recent is not a key.
        val onInsert = remember(prefs, insert, expression) { ChooseExpressionClick(expression, insert, prefs, recent) }
        Box(
            modifier
                .clickable(onClick = onInsert)
                .padding(4.dp)
                .testTag("emoji-${expression.pack}-${expression.id}"),
            contentAlignment = Alignment.TopStart
        ) {
            // The image fills the padded square cell.
            ExpressionImage(expression, Modifier.fillMaxSize())
        }
    }
}

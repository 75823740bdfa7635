/*
 * Renders one row of a lazy style list: the id at the given index is looked up among the custom
 * styles to supply a display name and an optional edit action.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class StyleItemContent(
    private val items: List<String>,
    private val customStyles: List<CustomTextStyle>,
    private val selectedStyle: String,
    private val onStyleSelected: (String) -> Unit,
    private val onEditStyle: ((CustomTextStyle) -> Unit)?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val id = items[index]
        val custom = customStyles.firstOrNull { it.id == id }
        // Editing is offered only when the id belongs to a custom style and onEditStyle is
        // non-null, while a click always selects the raw id.
        TextStyleChoice(
            style = id,
            chosen = id == selectedStyle,
            label = custom?.name,
            onEdit = custom?.let { style ->
                onEditStyle?.let { edit -> { edit(style) } }
            },
            onClick = { onStyleSelected(id) }
        )
    }
}

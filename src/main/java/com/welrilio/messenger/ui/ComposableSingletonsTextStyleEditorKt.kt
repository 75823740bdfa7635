/*
 * Holds reusable composable lambdas for the text style editor. Each one draws a single Text whose
 * string comes from uiText, given a resource id and a literal default.
 */
@file:Suppress("NonSkippableComposable", "NonSkippableComposableExpression")

package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object ComposableSingletonsTextStyleEditorKt {
    val `editorTitleText`: @Composable () -> Unit = @Composable {
        Text(text = uiText(R.string.text_style_title, "Переиначить"))
    }

    /**
     * The RowScope receiver lets this lambda fill slots typed as row content, such as a Material3
     * Button's content.
     */
    val `editorCloseText`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = uiText(R.string.text_style_close, "Закрыть редактор"))
    }

    val `editorInputLimitText`: @Composable () -> Unit = @Composable {
        Text(text = uiText(R.string.text_style_input_limit, "Редактор работает с обычным текстом до 6000 знаков. Этот черновик оставлен без изменений."))
    }
}

/*
 * Holds four drawing-dialog button labels as RowScope lambdas that are each built once and passed
 * by reference. Each label takes its text from uiText, which is given a resource id and a literal
 * text.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

internal object ComposableSingletonsPhotoDrawingDialog {

    /**
     * Shares its resource id with the cancel labels on the participants screen and in the crop
     * dialog, so all of them show the same text.
     */
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = uiText(
                R.string.copy_8fbe9b75cbdf,
                "Отмена",
            ),
        )
    }

    internal val doneButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = uiText(
                R.string.copy_ef05d57959cf,
                "Готово",
            ),
        )
    }

    internal val undoStrokeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = uiText(
                R.string.copy_03046fc9eb22,
                "Отменить штрих",
            ),
        )
    }

    internal val clearButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = uiText(
                R.string.copy_8965271d3c97,
                "Очистить",
            ),
        )
    }
}

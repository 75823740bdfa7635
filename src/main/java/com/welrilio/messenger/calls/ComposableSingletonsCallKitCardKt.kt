/*
 * Holds shared composable lambdas for a call card. Two of them draw on a Canvas in CallPaper: a
 * check mark made of two strokes and a column of three dots. The third is a CallMint text label
 * built from a string resource id and an inline literal passed to uiText.
 */
package com.welrilio.messenger.calls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * On the 26dp canvas, the check mark's arms start near (4.7dp, 9.1dp) and end near (21.3dp,
 * 9.1dp), and both meet at (13dp, 17.4dp). On the 24dp canvas, the dots are centred across at
 * 4.8dp, 12dp and 19.2dp down, each with a 1.8dp radius.
 */
internal object `ComposableSingletons$CallKitCardKt` {
    // Check mark drawn from two strokes.
    val `lambda$837469250`: @Composable () -> Unit = {
        Canvas(
            modifier = Modifier.size(26.dp),
            onDraw = {
                drawLine(
                    color = CallPaper,
                    start = Offset(size.width * 0.18f, size.height * 0.35f),
                    end = Offset(size.width * 0.50f, size.height * 0.67f),
                    strokeWidth = 2.5.dp.toPx(),
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = CallPaper,
                    start = Offset(size.width * 0.50f, size.height * 0.67f),
                    end = Offset(size.width * 0.82f, size.height * 0.35f),
                    strokeWidth = 2.5.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            },
        )
    }

    // Three dots stacked vertically.
    val `lambda$1764555511`: @Composable () -> Unit = {
        Canvas(
            modifier = Modifier.size(24.dp),
            onDraw = {
                listOf(0.20f, 0.50f, 0.80f).forEach { y ->
                    drawCircle(
                        color = CallPaper,
                        radius = 1.8.dp.toPx(),
                        center = Offset(size.width / 2f, size.height * y),
                    )
                }
            },
        )
    }

    /**
     * The RowScope receiver lets this lambda be passed wherever content is typed RowScope.() ->
     * Unit.
     */
    val `lambda$_2090093713`: @Composable RowScope.() -> Unit = {
        Text(
            text = uiText(R.string.copy_8a109a365fd8, "Позвонить через сервер"),
            color = CallMint,
        )
    }
}

/*
 * Builds the welcome screen for the shum-number flow: a header strip with a drawn wave line on
 * top, then a centred, scrolling column with a hero image, a bold title and two buttons, each
 * followed by a short explanation. The screen holds no state of its own. Both callbacks go
 * straight to the buttons, so the caller decides where sign-in and invitation lead. The hero image
 * height is worked out from the space left under the header, so the text and buttons still fit.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

@Composable
fun ShumNumberWelcome(onSignIn: () -> Unit, onInvitation: () -> Unit) {
    NumberDesign {
        Surface(modifier = Modifier.fillMaxSize(), color = numberBackground) {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                // The header column paints its own background. statusBarsPadding pushes the wave
                // below the system status bar.
                Column(modifier = Modifier.fillMaxWidth().background(chatHeaderPaper).statusBarsPadding(), verticalArrangement = Arrangement.Top) {
                    Spacer(Modifier.height(12.dp))
                    // In this 4dp strip the line starts at mid-height on the left and curves down
                    // toward the bottom. It reaches 1px from the top at 65% of the width, then a
                    // second curve ends 1px from the top at the right edge. The stroke width is
                    // converted from dp to pixels.
                    Canvas(modifier = Modifier.fillMaxWidth().height(4.dp)) {
                        val wave = Path().apply {
                            moveTo(0f, size.height / 2f)
                            quadraticTo(size.width * 0.30f, size.height, size.width * 0.65f, 1f)
                            quadraticTo(size.width * 0.85f, size.height / 2f, size.width, 1f)
                        }
                        drawPath(wave, color = numberInk, style = Stroke(width = 1.5.dp.toPx()))
                    }
                }
                // weight(1f) gives this box all the height under the header. widthIn caps the
                // width at 520dp, and align centres the box on wider screens. maxWidth and
                // maxHeight read below are the resulting constraints, after the navigation bar
                // inset.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .widthIn(max = 520.dp)
                        .fillMaxWidth()
                        .align(Alignment.CenterHorizontally)
                        .navigationBarsPadding()
                ) {
                    // The 48dp taken off the width matches the 24dp side padding on each side.
                    // Example at 360×700dp and fontScale 1.0: the width term is 312×1.1419185 ≈
                    // 356dp and the height term is 700×0.47 = 329dp, so the image is 329dp. At
                    // fontScale 1.5 the height term drops to 210dp. The result never goes below
                    // 120dp.
                    val fontScale = LocalDensity.current.fontScale
                    // Large font scales get a smaller hero image so the text still fits.
                    val heroMaxHeight =
                        minOf((maxWidth - 48.dp) * 1.1419185f, maxHeight * if (fontScale > 1.3f) 0.30f else 0.47f).coerceAtLeast(120.dp)
                    // verticalScroll comes before padding, so the padding scrolls with the
                    // content. Anything taller than the box can still be reached.
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The height is fixed and ContentScale.Fit keeps the image's proportions
                        // inside that box.
                        KitArt("shum-number/welcome-door", modifier = Modifier.fillMaxWidth().height(heroMaxHeight), maximum = 1000, contentScale = ContentScale.Fit)
                        Spacer(Modifier.height(16.dp))
                        Text(uiText(R.string.copy_e820b26805dc, "Ну что, пошумим?"), modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(22.dp))
                        // The test tags let UI tests find each button. The click handlers are the
                        // screen's own parameters.
                        NumberButton(uiText(R.string.copy_8fc9ab2eeb38, "Войти"), onClick = onSignIn, modifier = Modifier.testTag("welcome-sign-in"), asset = "shum-number/welcome-sign-in")
                        Spacer(Modifier.height(8.dp))
                        Text(uiText(R.string.copy_02bfec1cf5a0, "По своему шум-номеру и секретному коду восстановления."), modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(18.dp))
                        NumberButton(uiText(R.string.copy_a376339d95cb, "У меня приглашение"), onClick = onInvitation, modifier = Modifier.testTag("welcome-invitation"), asset = "shum-number/welcome-invitation")
                        Spacer(Modifier.height(8.dp))
                        Text(uiText(R.string.copy_e1e1f4634980, "Введи приглашение друга — получишь свой шум-номер."), modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

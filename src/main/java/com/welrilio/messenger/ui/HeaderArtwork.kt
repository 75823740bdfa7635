/*
 * Lists header pictures with crop boxes in source pixels and shows them in Compose. HeaderArt
 * loads the cropped bitmap on the IO dispatcher through HeaderArtworkCache and draws nothing until
 * it arrives. IllustratedCallButton puts the mouth or eye picture inside a 48dp clickable box and
 * gives that box the accessible label.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pictures for the screen headers with their crop boxes in source pixels.
 */
enum class HeaderArtwork(
    val asset: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    MOUTH("call_mouth", 165, 249, 1113, 1012),
    EYE("call_eye", 162, 182, 1126, 1056),
    CONTACTS("contacts_ticket", 188, 97, 1772, 691),
    GROUP("group_ticket", 100, 114, 1933, 659);

    /**
     * For MOUTH this is (1113 − 165) / (1012 − 249) = 948 / 763 ≈ 1.24. It assumes right > left
     * and bottom > top.
     */
    val aspectRatio: Float get() = (right - left).toFloat() / (bottom - top)
}

@Composable
internal fun HeaderArt(art: HeaderArtwork, modifier: Modifier = Modifier) {
    // The application context's assets stay the same across recompositions. Because of that, only
    // a change of art restarts the loading.
    val assets = LocalContext.current.applicationContext.assets
    // The state starts as null, and the cache reuses a bitmap after its first decode.
    val image = produceState<ImageBitmap?>(null, art, assets) {
        value = withContext(Dispatchers.IO) { HeaderArtworkCache.load(assets, art) }
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The image has no content description, so it stays decorative. Callers that need meaning
        // attach their own semantics, as the call button does.
        image.value?.let { bitmap ->
            Image(bitmap, null, Modifier.fillMaxSize().testTag("header-art-${art.asset}"))
        }
    }
}

@Composable
internal fun IllustratedCallButton(
    video: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The label is used for both the content description and the click label, so screen readers
    // announce the same text.
    val label = if (video) {
        uiText(R.string.copy_7620a9f238bf, "Видеозвонок")
    } else {
        uiText(R.string.copy_0701381c8c21, "Позвонить")
    }
    val tag = if (video) "video-call" else "audio-call"
    // The box gives a 48dp touch target around 38dp of art. When disabled, clickable ignores taps
    // and the art dims to 45% opacity.
    Box(
        Modifier
            .size(48.dp)
            .testTag(tag)
            .semantics { contentDescription = label }
            .clickable(enabled, onClickLabel = label, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Decorative artwork; the button's label comes from the semantics above.
        HeaderArt(
            if (video) HeaderArtwork.EYE else HeaderArtwork.MOUTH,
            Modifier
                .size(38.dp)
                .alpha(if (enabled) 1f else .45f)
                .border(1.5.dp, DirectChatFrame, RoundedCornerShape(7.dp))
                .padding(4.dp),
        )
    }
}

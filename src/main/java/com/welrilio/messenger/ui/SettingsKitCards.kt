/*
 * Builds the settings screen's card and row composables with Jetpack Compose. SettingsCard is the
 * shared framed container, and SettingsProfileCard and SettingsMoodCard place their rows inside
 * it. Every tappable element takes its action as a lambda from the caller and carries a test tag,
 * so this file holds no state of its own. Colors come from AppAppearance tokens.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrilio.messenger.R
import com.welrilio.messenger.data.formatShumNumber
import com.welrilio.messenger.i18n.uiText

/**
 * These are getters, not stored values, so each read picks up the current AppAppearance tokens.
 * SettingsInk and SettingsIvory both resolve to the text token.
 */
val SettingsInk        get() = AppAppearance.tokens.text
val SettingsGreen      get() = AppAppearance.tokens.chat.accent
val SettingsIvory      get() = AppAppearance.tokens.text
val SettingsMuted      get() = AppAppearance.tokens.secondary

@Composable
fun SettingsCard(
	modifier: Modifier = Modifier,
	content: @Composable ColumnScope.() -> Unit
) {
	// The caller's modifier comes first and fillMaxWidth is added after it, so the card always
	// spans the width it is given. The border uses the same color as the content.
	Surface(
		modifier = modifier.fillMaxWidth(),
		shape = RoundedCornerShape(topStart = 21.dp, topEnd = 17.dp, bottomEnd = 21.dp, bottomStart = 16.dp),
		color = numberPaper,
		contentColor = numberInk,
		shadowElevation = 2.dp,
		border = BorderStroke(1.5.dp, numberInk)
	) {
		// Children are stacked vertically with no padding, so each row supplies its own padding.
		Column(content = content)
	}
}

@Composable
fun SettingsProfileCard(
    name: String,
    avatar: String?,
    onAvatar: () -> Unit,
    onName: () -> Unit,
    number: String?,
    onNumber: (() -> Unit)?,
) = SettingsCard {
	// The header row holds the avatar, the name column and the edit button. The optional number
	// row below it sits inside the same card.
	Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
		// The outer Box carries the accessibility description and the click. The AvatarImage
		// inside it also calls onAvatar, so a tap on the image gives the same result.
		Box(
			modifier = Modifier.size(66.dp).testTag("change-avatar").semantics {
				contentDescription = uiText(
					R.string.copy_20ca7b6041c0,
					"Сменить аватар",
				)
			}.clickable(role = Role.Button, onClick = onAvatar),
			contentAlignment = Alignment.TopStart
		) {
			AvatarImage(
                avatarId = avatar,
                contentDescription = uiText(R.string.copy_130338594574, "Твой текущий аватар"),
                modifier = Modifier.fillMaxSize().testTag("own-avatar").clickable(role = Role.Button, onClick = onAvatar),
            )
		}
		// weight(1f) gives the name column all the width left between the 66dp avatar and the 48dp
		// edit button. This lets long names ellipsize after two lines instead of pushing the
		// button out.
		Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
			Text(
				text = name,
				fontSize = 25.sp,
				fontWeight = FontWeight.Bold,
				maxLines = 2,
				overflow = TextOverflow.Ellipsis,
				modifier = Modifier.testTag("profile-name").clickable(role = Role.Button, onClick = onName),
			)
			Text(
				text = uiText(R.string.copy_e6a04cac4d5f, "Имя и аватар"),
				color = SettingsMuted,
				fontSize = 14.sp,
				modifier = Modifier.padding(top = 3.dp),
			)
		}
		// Tapping the name text and tapping this button both call onName.
		IconButton(
			onClick = onName,
			modifier = Modifier.size(48.dp).testTag("change-name")
		) {
			Icon(ProfileIcons.Edit, contentDescription = null, modifier = Modifier.size(22.dp))
		}
	}
	// The number row appears only when the caller passes onNumber. A non-null number with a null
	// onNumber shows nothing. clickable comes before padding, so the touch area includes the
	// padding.
	if (onNumber != null) Row(
        modifier = Modifier.fillMaxWidth().background(numberBlue)
            .testTag("settings-shum-number").clickable(role = Role.Button, onClick = onNumber)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("№", fontSize = 23.sp, fontWeight = FontWeight.Bold)
        Column(modifier = Modifier.weight(1f).padding(start = 13.dp, end = 8.dp)) {
            Text(
                uiText(R.string.copy_909264a8533c, "Мой шум‑номер"),
                color = SettingsMuted,
                fontSize = 13.sp,
            )
            // With no number, a prompt is shown at 16sp instead of the formatted number at 20sp.
            Text(
                number?.let(::formatShumNumber) ?: uiText(
                    R.string.copy_fd318e46cb59,
                    "Открыть номер и код",
                ),
                fontWeight = FontWeight.Bold,
                fontSize = if (number == null) 16.sp else 20.sp,
                modifier = Modifier.testTag("settings-own-number"),
            )
        }
        Icon(ProfileIcons.Chevron, contentDescription = null, modifier = Modifier.size(20.dp))
    }
}

@Composable
fun SettingsMoodCard(
    label: String?,
    remainingMillis: Long?,
    onClick: () -> Unit,
) {
	// The whole card is the click target. The tag and click are passed through SettingsCard's
	// modifier.
	SettingsCard(
		modifier = Modifier.testTag("change-mood").clickable(role = Role.Button, onClick = onClick)
	) {
		Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(ProfileIcons.Mood, contentDescription = null, modifier = Modifier.size(29.dp))
            Column(
                modifier = Modifier.weight(1f).padding(start = 14.dp, end = 8.dp),
            ) {
                Text(
                    uiText(R.string.copy_ab1633684a7b, "Как ты сегодня?"),
                    color = SettingsMuted,
                    fontSize = 14.sp,
                )
                // The own-mood tag is added only when a mood is set, so tests can find it only
                // when a real label is shown.
                Text(
                    label ?: uiText(R.string.copy_9de0ed419df2, "Добавить настроение"),
                    fontSize = 19.sp,
                    modifier = Modifier.padding(top = 3.dp)
                        .then(if (label != null) Modifier.testTag("own-mood") else Modifier),
                )
                // The time line needs both a label and a remaining time. Either one alone shows no
                // countdown.
                if (label != null && remainingMillis != null) {
                    // Remaining time rounded up to whole minutes
                    val left = (remainingMillis.coerceAtLeast(0L) + 59_999L) / 60_000L
                    // At 60 minutes or more, hours are floored: 119 minutes shows 1 hour.
                    val visibleLeft = if (left >= 60L) {
                        uiText(R.string.copy_f1cf0ded76b4, "ещё {0} ч", left / 60L)
                    } else {
                        // The floor of 1 makes an expired or zero remaining time still show as 1
                        // minute.
                        uiText(R.string.copy_84fe0652b5f5, "ещё {0} мин", left.coerceAtLeast(1L))
                    }
                    Text(
                        uiText(R.string.copy_d27306ce6691, "Видят «Свои» · {0}", visibleLeft),
                        color = SettingsMuted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
            Icon(ProfileIcons.Chevron, contentDescription = null, modifier = Modifier.size(20.dp))
        }
    }
}

@Composable
fun SettingsSectionLabel(label: String) {
    Text(
        label,
        color = SettingsMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(start = 4.dp, top = 3.dp),
    )
}

@Composable
fun SettingsKitAction(
    title: String,
    artwork: String,
    tag: String,
    onClick: () -> Unit,
) {
	// heightIn keeps each row at least 60dp tall however short the title is. Padding comes after
	// clickable, so the ripple covers the padding too.
	Row(
		modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp).testTag(tag).clickable(role = Role.Button, onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp),
		verticalAlignment = Alignment.CenterVertically
	) {
        // The artwork key picks the leading image. "language" draws a text glyph in a 36dp box.
        if (artwork == "language") {
            Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                Text("A/Я", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
        } else {
            // Four keys map to built-in vector icons tinted with the accent color. Any other key
            // is passed to KitArt as a path under "settings/", so an unknown key is not rejected
            // here.
            when (artwork) {
                "connection" -> Icon(ProfileIcons.Connection, null, Modifier.size(36.dp), tint = SettingsGreen)
                "calls" -> Icon(ProfileIcons.Calls, null, Modifier.size(36.dp), tint = SettingsGreen)
                "devices" -> Icon(ProfileIcons.Devices, null, Modifier.size(36.dp), tint = SettingsGreen)
                "update-box" -> Icon(ProfileIcons.Update, null, Modifier.size(36.dp), tint = SettingsGreen)
                else -> KitArt("settings/" + artwork, Modifier.size(36.dp), 160)
            }
        }
        // The weighted title fills the space between the artwork and the trailing chevron.
        Text(
			title,
			modifier = Modifier.weight(1f).padding(start = 12.dp, end = 5.dp),
            fontSize = 16.sp,
		)
        Icon(ProfileIcons.Chevron, contentDescription = null, modifier = Modifier.size(20.dp))
	}
}

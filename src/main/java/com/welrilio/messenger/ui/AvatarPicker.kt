/*
 * Lets the user pick one of the built-in avatars from a four-column grid and save it through a
 * suspend callback supplied by the caller. AvatarSetupScreen owns the selected id, the saving flag
 * and the error text. It passes the selection down to BuiltInAvatarPicker, which draws each entry
 * of BuiltInAvatars.all as an AvatarCatalogItem tile and reports taps back through onSelect.
 * Saving runs onSaveAvatar in the screen's coroutine scope, and a thrown exception's message is
 * shown under the buttons. A non-null currentAvatarId switches the texts to replace mode, and a
 * non-null onCancel enables back handling and a cancel button.
 */
package com.welrilio.messenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.ConnectionState
import com.welrilio.messenger.i18n.uiText
import kotlinx.coroutines.launch

/**
 * Stateless grid: it only marks the tile whose id equals selectedAvatarId, so a null or unknown id
 * marks none.
 */
@Composable
fun BuiltInAvatarPicker(
    selectedAvatarId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = modifier.fillMaxWidth().testTag("avatar-picker"),
        contentPadding = PaddingValues(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Tiles are keyed by avatar id, so ids in BuiltInAvatars.all must be unique, because the
        // lazy grid rejects duplicate keys.
        itemsIndexed(BuiltInAvatars.all, key = { _, avatar -> avatar.id }) { _, avatar ->
            AvatarCatalogItem(
                avatar = avatar,
                selectedId = selectedAvatarId,
                onSelect = onSelect
            )
        }
    }
}

/** One avatar of the grid; the chosen one sits in a framed tile. */
@Composable
private fun AvatarCatalogItem(avatar: BuiltInAvatar, selectedId: String?, onSelect: (String) -> Unit) {
    ShumRadioTile(
        selected = avatar.id == selectedId,
        onClick = { onSelect(avatar.id) },
        modifier = Modifier.testTag("avatar-option-${avatar.id}"),
        contentPadding = PaddingValues(4.dp),
    ) {
        // Filling the width and then forcing aspect ratio 1 makes the image a square as wide as
        // the tile, so clipping gives a full circle rather than an oval.
        AvatarResourceImage(avatar.drawableRes, avatar.id, Modifier.fillMaxWidth().aspectRatio(1f).clip(CircleShape))
    }
}

@Composable
fun AvatarSetupScreen(
    onSaveAvatar: suspend (String) -> Unit,
    currentAvatarId: String? = null,
    onCancel: (() -> Unit)? = null,
    connectionState: ConnectionState = ConnectionState.LOCAL_ONLY
) {
    // Keyed on currentAvatarId, so when the caller passes a new current avatar, for example after
    // a successful save, the selection resets to it and drops any unsaved choice.
    var selectedId by remember(currentAvatarId) { mutableStateOf(currentAvatarId) }
    // Held with remember, not rememberSaveable, so isSaving and error are lost on a configuration
    // change.
    var isSaving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Chooses the heading, the hint and the save label; the same null check picks the current
    // image over UzelMark.
    val replacing = currentAvatarId != null

    // Back is intercepted only when onCancel exists; during a save the press is still consumed but
    // does nothing.
    BackHandler(enabled = onCancel != null) {
        if (!isSaving) onCancel?.invoke()
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ConnectionIndicator(state = connectionState)
            Spacer(Modifier.height(8.dp))
            if (currentAvatarId != null) {
                AvatarImage(
                    avatarId = currentAvatarId,
                    contentDescription = uiText(R.string.copy_130338594574, "Твой текущий аватар"),
                    modifier = Modifier.size(80.dp).testTag("current-avatar-$currentAvatarId")
                )
            } else {
                UzelMark(modifier = Modifier.size(66.dp))
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = if (replacing) uiText(R.string.copy_f3c81800bdde, "Сменить свой аватар") else uiText(R.string.copy_141d40fcc015, "Выбери себя"),
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = if (replacing) {
                    uiText(R.string.copy_1bae9320fa54, "Выбирай любой. Один аватар может нравиться нескольким людям.")
                } else {
                    uiText(R.string.copy_5af15196a832, "Без аватара дальше нельзя. Он будет виден своим рядом с сообщениями.")
                },
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(14.dp))

            // weight(1f) gives the grid whatever height is left, so it scrolls inside the column
            // while the buttons stay on screen.
            BuiltInAvatarPicker(
                selectedAvatarId = selectedId,
                onSelect = {
                    selectedId = it
                    error = null
                },
                modifier = Modifier.weight(1f)
            )

            Spacer(Modifier.height(12.dp))

            // A null selection makes the click a no-op. isSaving is set before launching so the
            // button disables at once and cannot start a second save. The button also stays
            // disabled when the selection equals the current avatar, e.g. current "a" with "a"
            // selected.
            ShumSettingsButton(
                onClick = {
                    val avatarId = selectedId ?: return@ShumSettingsButton
                    isSaving = true
                    error = null
                    scope.launch {
                        // Any Exception from onSaveAvatar becomes the error text; a null message
                        // leaves no visible error.
                        try {
                            onSaveAvatar(avatarId)
                        } catch (e: Exception) {
                            error = e.message
                        } finally {
                            // Runs after success or failure, re-enabling the save and cancel
                            // buttons.
                            isSaving = false
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("save-avatar"),
                enabled = selectedId != null && selectedId != currentAvatarId && !isSaving
            ) {
                if (isSaving) {
                    // Shown before the label only while a save is running.
                    InlineSignalTape()
                }
                Text(
                    text = if (isSaving) {
                        uiText(R.string.copy_9c27c381dd8b, "Сохраняем…")
                    } else if (replacing) {
                        uiText(R.string.copy_b4d30cae5289, "Сохранить")
                    } else {
                        uiText(R.string.copy_ad9b60da0bd0, "Это я")
                    }
                )
            }

            // Cancel is disabled while saving, matching the back handler's guard.
            if (onCancel != null) {
                ShumSettingsButton(
                    onClick = onCancel,
                    modifier = Modifier.testTag("cancel-avatar-change"),
                    enabled = !isSaving,
                    primary = true
                ) {
                    Text(uiText(R.string.copy_8fbe9b75cbdf, "Отмена"))
                }
            }

            // The error persists until a new avatar is tapped or save is pressed again, since both
            // clear it.
            error?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 10.dp),
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

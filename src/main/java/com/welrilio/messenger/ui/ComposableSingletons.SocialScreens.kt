/*
 * Holds ready-made composable lambdas that social and chat screens can pass into content slots:
 * labels, icons, an empty-chats card and a loading card. Each one is built once at top level, so
 * callers reuse the same instance instead of creating a new lambda on each recomposition. Their
 * receiver types decide where they fit: RowScope for button content, LazyItemScope for lazy-list
 * items, ColumnScope for column bodies, and none for plain slots. Most labels go through uiText
 * with a string resource and a Russian literal.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * The back affordance is a text glyph rather than an icon, so its size comes from fontSize (26.sp)
 * and its tint from chatHeaderAction.
 */
private val backArrow: @Composable () -> Unit = {
                                        Text(
                                            text = "←",
                                            color = chatHeaderAction,
                                            fontSize = 26.sp
                                        )
                                    }

/**
 * RowScope receiver matches Material3 button content slots; settingsGotItButton uses the same
 * resource and literal.
 */
private val gotItButton: @Composable (RowScope.() -> Unit) = {
                Text(uiText(R.string.copy_e2ce86b38fd5, "Понятно"))
            }

private val retryButton: @Composable (RowScope.() -> Unit) = {
                    Text(uiText(R.string.copy_5189135a6110, "Повторить"))
                }

/**
 * Has no receiver because Surface's content parameter is a plain composable lambda.
 */
private val emptyChatsContent: @Composable () -> Unit = {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Title and hint sit 12.dp apart inside 20.dp padding, left-aligned.
                    Text(uiText(R.string.copy_c54e8f58d8cc, "Здесь будут твои чаты"), style = MaterialTheme.typography.titleLarge)
                    Text(uiText(R.string.copy_dcfe8201aa4f, "Открой «Свои», чтобы написать человеку, или нажми «Новая группа»."))
                }
            }

/**
 * The item wraps emptyChatsContent in a 16.dp rounded Surface coloured ModernChats.card, for use
 * as a single lazy-list item.
 */
private val emptyChatsCard: @Composable (LazyItemScope.() -> Unit) = {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = ModernChats.card,
                content =     emptyChatsContent
            )
        }

private val settingsGotItButton: @Composable (RowScope.() -> Unit) = {
                Text(uiText(R.string.copy_e2ce86b38fd5, "Понятно"))
            }

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it.
 */
private val moreIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.shumim_modern_more), null, Modifier.size(24.dp), tint = ModernChats.text) }

/**
 * Error colour from the theme marks this as a destructive action.
 */
private val deleteChatText: @Composable () -> Unit = { Text(uiText(R.string.copy_78b90e5d570a, "Удалить чат"), color = MaterialTheme.colorScheme.error) }

private val numberSign: @Composable () -> Unit = { Text("№", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }

private val addIcon: @Composable () -> Unit = {
                                                    Icon(
                                                        ShumIcons.Add,
                                                        contentDescription = null,
                                                        modifier = Modifier.size(26.dp)
                                                    )
                                                }

/**
 * Unlike the other icons here, this one has a description, because it is the only cue for what the
 * control does.
 */
private val clearSearchIcon: @Composable () -> Unit = {
                                                Icon(
                                                    ShumIcons.Close,
                                                    contentDescription = uiText(R.string.copy_6e1f7baa472f, "Очистить поиск"),
                                                    modifier = Modifier.size(20.dp)
                                                )
                                            }

private val nameOrNoteText: @Composable () -> Unit = {
                                                        Text(uiText(R.string.copy_37ba184079f6, "Имя или пометка"))
                                                    }

private val searchIcon: @Composable () -> Unit = {
                            Icon(
                                ShumIcons.Search,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp)
                            )
                        }

/**
 * ColumnScope receiver means it can only be invoked where a ColumnScope is the implicit receiver.
 * The inner Column adds 18.dp padding and 12.dp spacing on top of the outer scope.
 */
private val loadingCardContent: @Composable (ColumnScope.() -> Unit) = {
                        Column(
                            modifier = Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The progress strip fills the card width at a fixed 8.dp height.
                            SignalTapeProgress(Modifier.fillMaxWidth().height(8.dp))
                            Text(uiText(R.string.copy_0ebb02603bed, "Загружаем «Своих»…"))
                        }
                    }

/**
 * Calling loadingCardContent() without an explicit receiver compiles only if SettingsCard's
 * content lambda supplies a ColumnScope receiver.
 */
private val loadingCardItem: @Composable (LazyItemScope.() -> Unit) = {
                SettingsCard { loadingCardContent() }
            }

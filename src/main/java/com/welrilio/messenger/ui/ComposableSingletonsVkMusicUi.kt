/*
 * Holds fixed Compose content, icons and text labels, as vals of one object. Each val is built
 * once when the object initializes, so every read returns the same lambda instance. Each label's
 * text comes from uiText, given a string resource id and a literal Russian string. The receiver
 * type decides where a lambda fits: plain lambdas, RowScope ones for row-scoped content and
 * LazyItemScope ones for lazy list items.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

// Static composable content shared by the music search screen.
internal object `ComposableSingletons$VkMusicUiKt` {

    /**
     * Close icon; the text from uiText becomes its content description for accessibility services.
     */
    internal val `lambda$2056157263`: @Composable () -> Unit = {
        Icon(ShumIcons.Close, uiText(R.string.copy_a7a4033657e8, "Закрыть"))
    }

    internal val `lambda$_2132618554`: @Composable () -> Unit = {
        Text(uiText(R.string.copy_5749c37698b8, "Исполнитель или название"))
    }

    /**
     * A null content description marks the search icon as decorative, so accessibility services
     * skip it.
     */
    internal val `lambda$_1372484315`: @Composable () -> Unit = {
        Icon(ShumIcons.Search, null)
    }

    /**
     * Same close icon as above, but with a different string resource for its description.
     */
    internal val `lambda$1396821931`: @Composable () -> Unit = {
        Icon(ShumIcons.Close, uiText(R.string.music_clear_query, "Очистить поиск"))
    }

    internal val `lambda$477783579`: @Composable () -> Unit = {
        Text(uiText(R.string.copy_180f58ab9753, "Поиск"))
    }

    internal val `lambda$1073746`: @Composable () -> Unit = {
        Text(uiText(R.string.music_recent_tab, "Недавние"))
    }

    /**
     * The RowScope receiver is only needed to match the slot's type; the body never uses the
     * scope.
     */
    internal val `lambda$313671962`: @Composable RowScope.() -> Unit = {
        Text(uiText(R.string.copy_28bbb6e6f141, "С устройства"))
    }

    internal val `lambda$1022680348`: @Composable RowScope.() -> Unit = {
        Text(uiText(R.string.copy_c2b493e0f8bd, "Повторить поиск"))
    }

    internal val `lambda$_897475974`: @Composable RowScope.() -> Unit = {
        Text(uiText(R.string.music_clear_searches, "Очистить историю"))
    }

    internal val `lambda$_386029282`: @Composable () -> Unit = {
        Icon(ShumIcons.Close, uiText(R.string.music_remove_search, "Убрать из истории"))
    }

    /**
     * The 16 dp vertical padding spaces this empty-state message above and below inside its list
     * item.
     */
    internal val `lambda$47024984`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = uiText(R.string.music_history_empty, "Здесь появятся твои поисковые запросы"),
            modifier = Modifier.padding(vertical = 16.dp),
        )
    }

    internal val `lambda$1891889825`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = uiText(R.string.copy_d8b72b6cf673, "Начни вводить — подскажем треки"),
            modifier = Modifier.padding(vertical = 16.dp),
        )
    }

    /**
     * Unlike the two messages above, this one has no padding.
     */
    internal val `lambda$958898392`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = uiText(R.string.copy_aeb8dd376caa, "Ничего не нашлось. Попробуй другое название."),
        )
    }

    internal val `lambda$1433429534`: @Composable RowScope.() -> Unit = {
        Text(uiText(R.string.copy_a641cc7dc564, "Только жест"))
    }

    /**
     * The send icon is described by its own string resource.
     */
    internal val `lambda$_1592496932`: @Composable () -> Unit = {
        Icon(ShumIcons.Send, uiText(R.string.copy_ceb68a9287da, "Отправить"))
    }
}

/*
 * Holds the fixed icon and text snippets used by the Shumoteka screen's search field, error
 * states, track action menus, playlist button, filters and remove confirmation. Each snippet is
 * built once, when the object is first used, and kept in a private val. A matching internal getter
 * returns that same lambda every time. Because the lambda passed to a Compose slot is the same
 * object on every recomposition, Compose can treat that parameter as unchanged. Any state a
 * snippet needs, such as localized text or theme colour, is read when the snippet is composed, not
 * when it is created.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

// Shared composable lambdas used by the Shumoteka screen.
internal object ComposableSingletonsShumotekaScreen {
    /**
     * Passing null as contentDescription marks the icon as decorative, so accessibility services
     * skip it. The nearby search field is expected to supply the meaning.
     */
    private val _searchIcon: @Composable (() -> Unit) = {
        Icon(ShumIcons.Search, contentDescription = null)
    }

    /**
     * Returns the stored instance instead of building a new lambda, so each read gives the same
     * reference.
     */
    internal val searchIcon: @Composable (() -> Unit) get() = _searchIcon

    /**
     * Unlike the decorative icons here, this one has a localized description. Screen readers can
     * announce it because it may be the only visible cue for clearing the query.
     */
    private val _clearQueryIcon: @Composable (() -> Unit) = {
        Icon(ShumIcons.Close, contentDescription = uiText(R.string.music_clear_query, "Очистить поиск"))
    }

    internal val clearQueryIcon: @Composable (() -> Unit) get() = _clearQueryIcon

    /**
     * The RowScope receiver lets this be passed to content slots typed RowScope.() -> Unit, such
     * as a Material button's content.
     */
    private val _repeatButtonText: @Composable (RowScope.() -> Unit) = {
        Text(uiText(R.string.copy_5189135a6110, "Повторить"))
    }

    internal val repeatButtonText: @Composable (RowScope.() -> Unit) get() = _repeatButtonText

    /**
     * Separate from repeatButtonText so the retry-after-search case can show its own label.
     */
    private val _repeatSearchButtonText: @Composable (RowScope.() -> Unit) = {
        Text(uiText(R.string.copy_c2b493e0f8bd, "Повторить поиск"))
    }

    internal val repeatSearchButtonText: @Composable (RowScope.() -> Unit) get() = _repeatSearchButtonText

    /**
     * Carries a localized description because the overflow icon has no text next to it.
     */
    private val _moreIcon: @Composable (() -> Unit) = {
        Icon(ShumIcons.More, contentDescription = uiText(R.string.copy_d30ff3d536c0, "Действия с аудиозаписью"))
    }

    internal val moreIcon: @Composable (() -> Unit) get() = _moreIcon

    private val _sameVibeTitle: @Composable (() -> Unit) = {
        Text(uiText(R.string.music_discovery_title, "В том же духе"))
    }

    internal val sameVibeTitle: @Composable (() -> Unit) get() = _sameVibeTitle

    /**
     * Decorative icon paired with sameVibeTitle, so it needs no description of its own.
     */
    private val _discoveryIcon: @Composable (() -> Unit) = {
        Icon(ShumotekaIcons.discovery, contentDescription = null)
    }

    internal val discoveryIcon: @Composable (() -> Unit) get() = _discoveryIcon

    private val _shareText: @Composable (() -> Unit) = {
        Text(uiText(R.string.shumoteka_share, "Поделиться в чате"))
    }

    internal val shareText: @Composable (() -> Unit) get() = _shareText

    private val _shareIcon: @Composable (() -> Unit) = {
        Icon(ShumotekaIcons.share, contentDescription = null)
    }

    internal val shareIcon: @Composable (() -> Unit) get() = _shareIcon

    private val _addToPlaylistText: @Composable (() -> Unit) = {
        Text(uiText(R.string.playlist_add_to, "В плейлист"))
    }

    internal val addToPlaylistText: @Composable (() -> Unit) get() = _addToPlaylistText

    private val _stackIcon: @Composable (() -> Unit) = {
        Icon(ShumotekaIcons.stack, contentDescription = null)
    }

    internal val stackIcon: @Composable (() -> Unit) get() = _stackIcon

    private val _playNextText: @Composable (() -> Unit) = {
        Text(uiText(R.string.shumoteka_play_next, "Играть следующим"))
    }

    internal val playNextText: @Composable (() -> Unit) get() = _playNextText

    private val _playAllIcon: @Composable (() -> Unit) = {
        Icon(ShumotekaIcons.playAll, contentDescription = null)
    }

    internal val playAllIcon: @Composable (() -> Unit) get() = _playAllIcon

    private val _removeFromPlaylistText: @Composable (() -> Unit) = {
        Text(uiText(R.string.playlist_remove_track, "Убрать из плейлиста"))
    }

    internal val removeFromPlaylistText: @Composable (() -> Unit) get() = _removeFromPlaylistText

    private val _removeIcon: @Composable (() -> Unit) = {
        Icon(ShumotekaIcons.remove, contentDescription = null)
    }

    internal val removeIcon: @Composable (() -> Unit) get() = _removeIcon

    private val _removeOfflineText: @Composable (() -> Unit) = {
        Text(uiText(R.string.shumoteka_remove_offline, "Удалить офлайн-копию"))
    }

    internal val removeOfflineText: @Composable (() -> Unit) get() = _removeOfflineText

    private val _offlineIcon: @Composable (() -> Unit) = {
        Icon(ShumotekaIcons.offline, contentDescription = null)
    }

    internal val offlineIcon: @Composable (() -> Unit) get() = _offlineIcon

    private val _removeText: @Composable (() -> Unit) = {
        Text(uiText(R.string.shumoteka_remove, "Убрать из Шумотеки"))
    }

    internal val removeText: @Composable (() -> Unit) get() = _removeText

    /**
     * The explicit 22.dp size replaces the Icon default for this one snippet. Change it here if
     * the cassette artwork must line up with other elements.
     */
    private val _cassetteIcon: @Composable (() -> Unit) = {
        Icon(
            ShumotekaIcons.cassette,
            contentDescription = null,
            modifier = Modifier.size(22.dp)
        )
    }

    internal val cassetteIcon: @Composable (() -> Unit) get() = _cassetteIcon

    /**
     * Shows the same icon and description as moreIcon but is a distinct instance. Callers can pass
     * it to a second menu without sharing the reference.
     */
    private val _moreIconOther: @Composable (() -> Unit) = {
        Icon(ShumIcons.More, contentDescription = uiText(R.string.copy_d30ff3d536c0, "Действия с аудиозаписью"))
    }

    internal val moreIconOther: @Composable (() -> Unit) get() = _moreIconOther

    /**
     * Shows the same text as sameVibeTitle, held as its own instance for a different slot.
     */
    private val _sameVibeText: @Composable (() -> Unit) = {
        Text(uiText(R.string.music_discovery_title, "В том же духе"))
    }

    internal val sameVibeText: @Composable (() -> Unit) get() = _sameVibeText

    /**
     * Same icon as discoveryIcon, kept as a separate instance.
     */
    private val _discoveryIcon2: @Composable (() -> Unit) = {
        Icon(ShumotekaIcons.discovery, contentDescription = null)
    }

    internal val discoveryIcon2: @Composable (() -> Unit) get() = _discoveryIcon2

    /**
     * Same label as playNextText, kept as a separate instance.
     */
    private val _playNextText2: @Composable (() -> Unit) = {
        Text(uiText(R.string.shumoteka_play_next, "Играть следующим"))
    }

    internal val playNextText2: @Composable (() -> Unit) get() = _playNextText2

    /**
     * Same icon as playAllIcon, kept as a separate instance.
     */
    private val _playAllIcon2: @Composable (() -> Unit) = {
        Icon(ShumotekaIcons.playAll, contentDescription = null)
    }

    internal val playAllIcon2: @Composable (() -> Unit) get() = _playAllIcon2

    /**
     * Both children are laid out in the receiving Row, icon first. The 18.dp icon is followed by
     * text with 6.dp start padding, which keeps a fixed gap between them.
     */
    private val _addToPlaylistButton: @Composable (RowScope.() -> Unit) = {
        Icon(ShumotekaIcons.stack, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(uiText(R.string.playlist_add_to, "В плейлист"), modifier = Modifier.padding(start = 6.dp))
    }

    internal val addToPlaylistButton: @Composable (RowScope.() -> Unit) get() = _addToPlaylistButton

    /**
     * Label for the filter option that shows every saved item.
     */
    private val _filterAllText: @Composable (() -> Unit) = {
        Text(uiText(R.string.shumoteka_filter_all, "Все"))
    }

    internal val filterAllText: @Composable (() -> Unit) get() = _filterAllText

    /**
     * Label for the filter option limited to downloaded items. It is drawn beside downloadIcon.
     */
    private val _filterDownloadedText: @Composable (() -> Unit) = {
        Text(uiText(R.string.shumoteka_filter_downloaded, "Загруженные"))
    }

    internal val filterDownloadedText: @Composable (() -> Unit) get() = _filterDownloadedText

    /**
     * Uses 18.dp, the same size as the icon in addToPlaylistButton, so the small icons on this
     * screen match.
     */
    private val _downloadIcon: @Composable (() -> Unit) = {
        Icon(ShumotekaIcons.download, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    internal val downloadIcon: @Composable (() -> Unit) get() = _downloadIcon

    /**
     * The text colour comes from AppAppearance.tokens.error each time this composes. This marks
     * the destructive choice in the remove confirmation.
     */
    private val _removeButtonText: @Composable (RowScope.() -> Unit) = {
        Text(uiText(R.string.shumoteka_remove, "Убрать из Шумотеки"), color = AppAppearance.tokens.error)
    }

    internal val removeButtonText: @Composable (RowScope.() -> Unit) get() = _removeButtonText

    /**
     * Cancel label for the same confirmation, in the default text colour.
     */
    private val _cancelRemoveButtonText: @Composable (RowScope.() -> Unit) = {
        Text(uiText(R.string.shumoteka_cancel_remove, "Отмена"))
    }

    internal val cancelRemoveButtonText: @Composable (RowScope.() -> Unit) get() = _cancelRemoveButtonText

    /**
     * Same wording as removeButtonText but without the error colour, for slots that take a plain
     * () -> Unit.
     */
    private val _removeText2: @Composable (() -> Unit) = {
        Text(uiText(R.string.shumoteka_remove, "Убрать из Шумотеки"))
    }

    internal val removeText2: @Composable (() -> Unit) get() = _removeText2
}

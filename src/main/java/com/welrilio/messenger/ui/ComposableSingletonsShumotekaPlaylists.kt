/*
 * Holds the playlist screens' reusable pieces of Compose content as fixed lambda values: text
 * labels, icons and rows that pair an icon with a label. Each label string comes from uiText,
 * which is given a string resource id together with a literal. Plain slots are typed @Composable
 * () -> Unit. Rows take a RowScope receiver and the empty-list message takes a LazyItemScope
 * receiver, so each fits only a parent slot of the matching type.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * Because this is an object, each property is created once and the same lambda instance comes back
 * on every read, so a caller passes an unchanged slot argument across recompositions.
 */
object ComposableSingletonsShumotekaPlaylists {

    internal val searchPlaylistText: @Composable () -> Unit = { Text(uiText(R.string.playlist_search, "Найти плейлист")) }

    internal val deleteText: @Composable () -> Unit = { Text(uiText(R.string.playlist_delete, "Удалить плейлист")) }

    internal val searchCassettesText: @Composable () -> Unit = { Text(uiText(R.string.playlist_search_cassettes, "Найти кассеты")) }

    internal val downloadAllText: @Composable () -> Unit = { Text(uiText(R.string.playlist_download, "Скачать всё")) }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    internal val renameIcon: @Composable () -> Unit = { Icon(imageVector = ShumotekaIcons.title, contentDescription = null) }

    internal val deleteIcon: @Composable () -> Unit = { Icon(imageVector = ShumotekaIcons.remove, contentDescription = null) }

    /**
     * Unlike the icons given null, this one gets a description from uiText, so screen readers
     * announce it. It renders the same as actionsIcon.
     */
    internal val actionsIconAlt: @Composable () -> Unit = { Icon(imageVector = ShumIcons.More, contentDescription = uiText(R.string.playlist_actions, "Действия с плейлистом")) }

    internal val exportIcon: @Composable () -> Unit = { Icon(imageVector = ShumotekaIcons.export, contentDescription = null) }

    internal val nameLabel: @Composable () -> Unit = { Text(uiText(R.string.playlist_name, "Название плейлиста")) }

    internal val createButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = ShumotekaIcons.plus, contentDescription = null)
        Text(uiText(R.string.playlist_create, "Создать плейлист"), modifier = Modifier.padding(start = 8.dp))
    }

    internal val backIcon: @Composable () -> Unit = { Icon(imageVector = ShumotekaIcons.back, contentDescription = uiText(R.string.playlist_back, "К плейлистам")) }

    internal val actionsIcon: @Composable () -> Unit = { Icon(imageVector = ShumIcons.More, contentDescription = uiText(R.string.playlist_actions, "Действия с плейлистом")) }

    internal val shareText: @Composable () -> Unit = { Text(uiText(R.string.playlist_share, "Поделиться плейлистом")) }

    /**
     * The RowScope receiver is what makes Modifier.weight available. weight(1f) lets the label
     * take all the width left after the 26 dp icon, and the 14 dp start padding separates the two.
     * Compared with createButtonContent, the icon is larger and the text uses titleMedium.
     */
    internal val createRowContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = ShumotekaIcons.plus, contentDescription = null, modifier = Modifier.size(26.dp))
        Text(uiText(R.string.playlist_create, "Создать плейлист"), modifier = Modifier.weight(1f).padding(start = 14.dp), style = MaterialTheme.typography.titleMedium)
    }

    internal val downloadIcon: @Composable () -> Unit = { Icon(imageVector = ShumotekaIcons.download, contentDescription = null) }

    internal val renameText: @Composable () -> Unit = { Text(uiText(R.string.playlist_rename, "Переименовать")) }

    internal val addCassettesContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = ShumotekaIcons.plus, contentDescription = null)
        Text(uiText(R.string.playlist_add_cassettes, "Добавить кассеты"), modifier = Modifier.padding(start = 8.dp))
    }

    /**
     * Laid out like createRowContent, but the label keeps the default text style.
     */
    internal val importRowContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = ShumotekaIcons.import, contentDescription = null, modifier = Modifier.size(26.dp))
        Text(uiText(R.string.playlist_import, "Загрузить плейлист"), modifier = Modifier.weight(1f).padding(start = 14.dp))
    }

    internal val shareIcon: @Composable () -> Unit = { Icon(imageVector = ShumotekaIcons.share, contentDescription = null) }

    internal val exportText: @Composable () -> Unit = { Text(uiText(R.string.playlist_export, "Сохранить плейлист в файл")) }

    /**
     * The LazyItemScope receiver lets this be passed as an item's content in a lazy list. The 8 dp
     * padding surrounds the message on every side.
     */
    internal val noCassettesItem: @Composable LazyItemScope.() -> Unit = {
        Text(uiText(R.string.playlist_no_cassettes, "Все кассеты из коллекции уже в этом плейлисте."), modifier = Modifier.padding(8.dp))
    }
}

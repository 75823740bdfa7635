package com.welrilio.messenger.ui

import com.welrilio.messenger.media.ShumotekaEntry

// Ключ записи Шумотеки по её индексу в списке.
class EntryKeyItems(
    private val key: (ShumotekaEntry) -> Any,
    private val items: List<ShumotekaEntry>
) : (Int) -> Any {
    /**
     * The index must lie within items, otherwise the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

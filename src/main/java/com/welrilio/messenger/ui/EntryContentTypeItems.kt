package com.welrilio.messenger.ui

import com.welrilio.messenger.media.ShumotekaEntry

// Тип содержимого записи Шумотеки по её индексу в списке.
class EntryContentTypeItems(
    private val contentType: (ShumotekaEntry) -> Any?,
    private val items: List<ShumotekaEntry>
) : (Int) -> Any? {
    /**
     * The index must lie within items, otherwise the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

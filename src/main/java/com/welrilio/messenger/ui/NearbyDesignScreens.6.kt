package com.welrilio.messenger.ui

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.NearbyChatReadiness
import com.welrilio.messenger.nearby.NearbyHelperReadiness

// Text helpers that turn chat and helper readiness states into user-facing labels.

fun NearbyChatReadiness.directHint(): String = when (direct) {
    // Every Direct value needs its own hint; with no else branch, adding a value to Direct fails
    // compilation here.
    NearbyChatReadiness.Direct.READY -> {
        uiText(R.string.copy_b7b3e6e889f6, "Защита подготовлена. Для прямого обмена нужен собеседник поблизости.")
    }
    NearbyChatReadiness.Direct.VERIFY_CODE -> {
        uiText(R.string.copy_018af481fa35, "В чате открой защиту и сверьте код с собеседником. Сам поиск этого не заменяет.")
    }
    NearbyChatReadiness.Direct.CONTACT_UPDATING -> {
        uiText(R.string.copy_fa71f44f6811, "Подключись к интернету и дождись завершения изменения контакта.")
    }
    NearbyChatReadiness.Direct.UNAVAILABLE -> {
        uiText(R.string.copy_6f06b0df8dfa, "Для связи рядом нужен доступный личный чат.")
    }
    NearbyChatReadiness.Direct.SETUP_REQUIRED -> {
        uiText(R.string.copy_ce826a472e14, "Открой защиту чата при доступном интернете и заверши её настройку.")
    }
}

/**
 * Same rule as directHint: each Relay value needs an explicit label.
 */
private fun NearbyChatReadiness.relayLabel(): String = when (relay) {
    NearbyChatReadiness.Relay.DISABLED -> {
        uiText(R.string.copy_6986b455b203, "Эстафета через помощников выключена")
    }
    NearbyChatReadiness.Relay.CHAT_NOT_READY -> {
        uiText(R.string.copy_db84643b09a1, "Для эстафеты сначала подготовь защиту чата")
    }
    NearbyChatReadiness.Relay.NEEDS_INTERNET -> {
        uiText(R.string.copy_6a9d84adfb98, "Для подготовки эстафеты нужен интернет")
    }
    NearbyChatReadiness.Relay.BLOCKED -> {
        uiText(R.string.copy_f8580fa4d793, "Подготовка приостановлена")
    }
    NearbyChatReadiness.Relay.READY -> {
        uiText(R.string.copy_868fc53bd8d5, "Через помощников — готово")
    }
}

/**
 * A null receiver reaches the null branch and shows the still-checking label, so callers can pass
 * readiness before it has loaded. The when has no else, so a new State value will not compile
 * until it gets a label here.
 */
private fun NearbyHelperReadiness?.helperLabel(): String = when (this?.state) {
    NearbyHelperReadiness.State.READY -> {
        uiText(R.string.copy_b497d7b3c446, "Можно встречаться с помощниками")
    }
    NearbyHelperReadiness.State.DISABLED -> {
        uiText(R.string.copy_bbc4e503f580, "Для встреч разреши эстафету через других участников")
    }
    NearbyHelperReadiness.State.NEEDS_INTERNET -> {
        uiText(R.string.copy_7b13dd07bafe, "Для встреч нужно подготовиться через интернет")
    }
    NearbyHelperReadiness.State.BLOCKED -> {
        uiText(R.string.copy_dbae32ce6689, "Встречи приостановлены: изменилась защита сервера")
    }
    null -> {
        uiText(R.string.copy_26182fd83420, "Проверяем подготовку к встречам…")
    }
}

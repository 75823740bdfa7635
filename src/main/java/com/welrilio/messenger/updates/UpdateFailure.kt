/*
 * Lists the reasons an update can fail. Each reason gives a user-facing explanation built by
 * uiText from a string resource and a fallback text.
 */
package com.welrilio.messenger.updates

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * Constant names double as InvalidUpdateException messages, so renaming one also changes that
 * message.
 */
enum class UpdateFailure(private val explanationText: () -> String) {
    CORRUPT_DOWNLOAD({ uiText(R.string.copy_246d5fa09fb3, "Файл скачался с ошибкой. Нажми «Скачать заново».") }),
    UNREADABLE_PACKAGE({ uiText(R.string.copy_8000ec57e901, "Android не смог проверить установщик. Код APK_READ. Приложение удалять не нужно — сообщи нам об ошибке.") }),
    WRONG_APPLICATION({ uiText(R.string.copy_1451c2ef2452, "Этот установщик предназначен для другой версии shumIM. Код APK_APP. Сообщи нам об ошибке.") }),
    WRONG_VERSION({ uiText(R.string.copy_dde0b2c17ae1, "Версия файла не совпала с предложенным обновлением. Код APK_VERSION. Закрой это окно и проверь обновления ещё раз.") }),
    ANDROID_TOO_OLD({ uiText(R.string.copy_438f41bfb7a8, "Этому обновлению нужна более новая версия Android. Установленная версия shumIM продолжит работать.") }),
    WRONG_SIGNATURE({ uiText(R.string.copy_712bdcb7f958, "Подпись установщика не совпала с установленным shumIM. Код APK_SIGNATURE. Приложение удалять не нужно — сообщи нам об ошибке.") });

    /**
     * The lambda runs on every read, so the text is looked up when it is shown, not when the enum
     * is initialized.
     */
    val explanation: String get() = explanationText()
}

package com.welrilio.messenger.media

import java.io.IOException

/** Ошибка импорта видео с текстом для пользователя. */
class VideoImportException(message: String) : IOException(message)

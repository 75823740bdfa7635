package com.welrilio.messenger

import android.app.Application
import androidx.work.Configuration
import com.welrilio.messenger.i18n.AppLanguage

// Process start: the interface language, the message notification channel, online presence and
// the sync hooks; WorkManager is configured from here on first use.
class MessengerApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppLanguage.initialize(this)
    }
}

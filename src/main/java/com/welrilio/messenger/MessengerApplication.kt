package com.welrilio.messenger

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import androidx.work.Configuration
import com.welrilio.messenger.i18n.AppLanguage
import com.welrilio.messenger.network.InternetPresence
import com.welrilio.messenger.network.SyncScheduler
import com.welrilio.messenger.notifications.NotificationHelper

// Process start: the interface language, the message notification channel, online presence and
// the sync hooks; WorkManager is configured from here on first use.
class MessengerApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppLanguage.initialize(this)
        NotificationHelper.createChannel(this)
        InternetPresence.initialize(this)
        // The platform's network samples feed the sync; a regained network wakes the waiting change feed.
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                SyncScheduler.networkChanged(true)
                SyncScheduler.networkRecovered()
            }

            override fun onLost(network: Network) = SyncScheduler.networkChanged(false)
        })
    }
}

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
        watchNetwork()
        SyncScheduler.request(this)
    }

    // Reports the default network to the sync scheduler; coming back after a loss also counts as
    // a recovery.
    private fun watchNetwork() {
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                private var lost = false

                override fun onAvailable(network: Network) {
                    if (lost) SyncScheduler.networkRecovered()
                    lost = false
                    SyncScheduler.networkChanged(true)
                }

                override fun onLost(network: Network) {
                    lost = true
                    SyncScheduler.networkChanged(false)
                }
            },
        )
    }
}

package com.evdato.zenlytics_mobile

import android.app.Application

import androidx.work.Configuration

/**
 * Starts WorkManager on demand with the app's own configuration, as the manifest has no startup
 * provider.
 */
class MainApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}

package com.evratec.forestweather

import android.app.Application
import androidx.work.Configuration

/** Starts WorkManager on demand, so AlertWorker can be scheduled without androidx.startup. */
class ForestWeatherApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}

/*
 * Provides WorkManager with its configuration through Configuration.Provider.
 */
package core

import android.app.Application
import androidx.work.Configuration

/**
 * Base of the app's Application class. It hands WorkManager its configuration, so WorkManager
 * starts on first use even where the manifest's start-up provider has not run.
 */
open class CoreApplication : Application(), Configuration.Provider {
    /**
     * A Builder with no setters called yields WorkManager's default settings.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}

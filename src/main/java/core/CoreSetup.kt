/*
 * Run once with the Application at start-up. It subscribes the app to process events only if the
 * app implements the observer interface, then starts the Mobile Ads SDK asynchronously.
 */
package core

import android.app.Application
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.MobileAds
import dialog.AdConfig

/**
 * Start-up wiring: the application hears the process lifecycle (its ON_STOP marks a return from
 * the background), and the Mobile Ads SDK is initialised (AdConfig.isInitialized() once done).
 */
object CoreSetup {
    fun setup(app: Application) {
        // An Application that is not a LifecycleEventObserver is skipped, so no cast can fail.
        if (app is LifecycleEventObserver) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(app)
        }
        // The completion callback sets AdConfig's flag; until it runs, isInitialized() reports
        // false.
        MobileAds.initialize(app) { AdConfig.setInitialized() }
    }
}

/*
 * Holds three app-wide ad flags in a single shared instance. get creates that instance only after
 * AdConfig reports initialization. The setters are private, so only update changes the flags, and
 * it overwrites all three at once.
 */
package app.ads

import com.jalsavan.screenrecording.application.BaseApplication
import dialog.AdConfig

/**
 * The app's ad state once the Mobile Ads SDK is initialised: the install source, whether the app is
 * active, and whether mediated ads may be requested. Screens refresh it after a full-screen ad.
 */
class AdSession private constructor() {
    var isFromPlayStore = false
        private set
    var isActive = false
        private set
    var canShowAdsMediation = false
        private set

    fun update(isFromPlayStore: Boolean, isActive: Boolean, canShowAdsMediation: Boolean) {
        this.isFromPlayStore = isFromPlayStore
        this.isActive = isActive
        this.canShowAdsMediation = canShowAdsMediation
    }

    companion object {
        private var session: AdSession? = null

        /** Null until ads are initialised. */
        fun get(app: BaseApplication): AdSession? {
            if (!AdConfig.isInitialized()) return null
            // The first call after initialization creates the session. Later calls return the same
            // object, so values written by update carry across screens.
            return session ?: AdSession().also { session = it }
        }
    }
}

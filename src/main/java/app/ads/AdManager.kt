/*
 * Shows a single interstitial when a screen starts after the app came back from the background.
 * start clears the shared BillingBaseActivity.isFromBackground flag before loading, so only the
 * first screen that starts gets the ad. stop clears started, so an ad that finishes loading after
 * the screen stopped is never shown. The Listener hears when the ad opens and when it goes away,
 * whether the user dismissed it or it failed to show.
 */
package app.ads

import android.app.Activity
import app.billing.BillingBaseActivity
import app.dialog.AdHelper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * The app-open ad of a screen: when the screen starts after the app came back from the background
 * (BillingBaseActivity.isFromBackground), a full-screen ad is loaded and shown while the screen
 * stays started. The listener hears when it opens and closes.
 */
class AdManager(private val activity: Activity) {

    interface Listener {
        fun onAdsOpened()
        fun onAdsClosed()
    }

    private var listener: Listener? = null
    /**
     * This is true between start and stop. The load callback checks it, because loading finishes
     * asynchronously.
     */
    private var started = false

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun start() {
        started = true
        if (!BillingBaseActivity.isFromBackground || !AdHelper.isAdsEnabled()) return
        // The flag is cleared before the asynchronous load begins, so a second start, on this or
        // another screen, does not load a second ad.
        BillingBaseActivity.isFromBackground = false
        InterstitialAd.load(activity, AdHelper.INTERSTITIAL_ID, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                // If the screen stopped while the ad was loading, the loaded ad is dropped without
                // being shown.
                if (!started) return
                interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() {
                        listener?.onAdsOpened()
                    }

                    override fun onAdDismissedFullScreenContent() {
                        listener?.onAdsClosed()
                    }

                    // A show failure also reports onAdsClosed, so a listener waiting for the close
                    // always hears one.
                    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                        listener?.onAdsClosed()
                    }
                }
                interstitialAd.show(activity)
            }
        })
    }

    fun stop() {
        started = false
    }
}

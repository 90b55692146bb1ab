/*
 * Every ad is gated on isAdsEnabled, which reads the remove-ads purchase and the install source
 * from AppPref and the consent flag from AdsConsent. loadInterstitial caches at most one loaded
 * interstitial. showAdThen takes that ad out of the cache, shows it, and runs the action when the
 * ad closes or fails to show, so the caller's next step happens whether or not an ad appears.
 * After a show the cache stays empty until loadInterstitial runs again.
 */
package app.dialog

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.common.module.storage.AppPref
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Banners and interstitials for the screens. Ads show only when they are not removed by the
 * purchase, consent allows them and the app was installed from the Play Store; otherwise a
 * banner's container is hidden and showAdThen runs its action at once.
 */
object AdHelper {
    private const val BANNER_ID = "ca-app-pub-0000000000000000/0000000000"
    internal const val INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000"

    private var interstitialAd: InterstitialAd? = null

    /**
     * All three conditions must hold. A missing preference reads as false, so an install with no
     * saved install source never shows ads, while a missing remove-ads flag does not block them.
     */
    fun isAdsEnabled(): Boolean {
        val prefs = AppPref.getInstance().sharedPreferences
        return !prefs.getBoolean(AppPref.REMOVE_ADS_KEY, false) && AdsConsent.canShowAds &&
                prefs.getBoolean(AppPref.IS_FROM_PLAY_STORE, false)
    }

    fun loadBanner(activity: Activity, container: ViewGroup) {
        // A hidden container takes no layout space, so nothing is left where the banner would be.
        if (!isAdsEnabled()) {
            container.visibility = View.GONE
            return
        }
        val adView = AdView(activity)
        adView.setAdSize(AdSize.BANNER)
        adView.adUnitId = BANNER_ID
        adView.adListener = object : AdListener() {
            // A banner that fails to load collapses its container as well.
            override fun onAdFailedToLoad(error: LoadAdError) {
                container.visibility = View.GONE
            }
        }
        // Any earlier banner is cleared first, so repeated calls on the same container never stack
        // several AdViews.
        container.removeAllViews()
        container.addView(adView)
        container.visibility = View.VISIBLE
        adView.loadAd(AdRequest.Builder().build())
    }

    fun loadInterstitial(activity: Activity) {
        // Nothing loads while an ad is already cached, so at most one waits. A failed load leaves
        // the cache empty, and the next call tries again.
        if (!isAdsEnabled() || interstitialAd != null) return
        InterstitialAd.load(activity, INTERSTITIAL_ID, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                // The label picks the object's field, because the callback parameter has the same
                // name.
                this@AdHelper.interstitialAd = interstitialAd
            }
        })
    }

    fun showInterstitial(activity: Activity) {
        showAdThen(activity) {}
    }

    /** Shows the loaded interstitial and runs [action] once it closes; without one, at once. */
    fun showAdThen(activity: Activity, action: () -> Unit) {
        val ad = interstitialAd
        // Without an ad, the action runs synchronously before showAdThen returns. With an ad, it
        // runs later from the callback.
        if (!isAdsEnabled() || ad == null) {
            action()
            return
        }
        // The cache is cleared before showing, so the same ad is never shown twice.
        interstitialAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                action()
            }

            override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                // A failed show still runs the action, so the caller's next step is not blocked.
                action()
            }
        }
        ad.show(activity)
    }
}

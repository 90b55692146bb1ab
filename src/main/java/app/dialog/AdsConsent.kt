/*
 * Holds the consent flag that AdHelper.isAdsEnabled reads; it is false until set. showFull passes
 * straight to AdHelper.showInterstitial with no follow-up action.
 */
package app.dialog

import android.app.Activity

/**
 * Whether the user's consent allows ads (set by the billing screens from the consent SDK and the
 * purchase state), and the full-screen ad shown on navigation.
 */
object AdsConsent {
    var canShowAds = false

    fun showFull(activity: Activity) {
        AdHelper.showInterstitial(activity)
    }
}

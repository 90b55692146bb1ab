// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which needs Google Play services:
// requests, errors, callbacks and the banner view the app uses. Nothing ever fills: every load
// fails with a no-fill error, reported through the callbacks on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3

        internal fun noFill(callback: (LoadAdError) -> Unit) {
            Handler(Looper.getMainLooper()).post { callback(LoadAdError(ERROR_CODE_NO_FILL, "No fill.")) }
        }
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(p0: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class AdSize private constructor() {
    companion object {
        /**
         * Carries no width or height, unlike the real BANNER of 320 by 50 dp.
         */
        val BANNER = AdSize()
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var adSize: AdSize? = null

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    /**
     * Request, ad unit id and size are ignored; the real AdView throws IllegalStateException if
     * the size or ad unit id is unset before loadAd.
     */
    fun loadAd(request: AdRequest) {
        AdRequest.noFill { adListener?.onAdFailedToLoad(it) }
    }
}

object MobileAds {
    /** There is nothing to start, so initialisation completes at once, inside this call. */
    fun initialize(context: Context, listener: com.google.android.gms.ads.initialization.OnInitializationCompleteListener) {
        listener.onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus())
    }
}

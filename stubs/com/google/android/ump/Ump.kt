// Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump), which needs
// Google Play services: consent-info updates succeed, consent is NOT_REQUIRED, ads may be
// requested, and forms load and are dismissed with nothing to ask. Callbacks come on the main looper.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

private fun post(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

class FormError private constructor()

class ConsentRequestParameters private constructor() {
    class Builder {
        /**
         * The flag is ignored; the real parameters pass it on with the request.
         */
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
    var consentStatus = ConsentStatus.UNKNOWN
        private set

    /**
     * Only two statuses; the real class also defines REQUIRED and OBTAINED.
     */
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        post {
            consentStatus = ConsentStatus.NOT_REQUIRED
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }

    /**
     * True even while consentStatus is still UNKNOWN, whereas the real method depends on what
     * consent was gathered.
     */
    fun canRequestAds() = true
}

class ConsentForm internal constructor() {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }

    fun show(activity: Activity, listener: OnConsentFormDismissedListener) {
        post { listener.onConsentFormDismissed(null) }
    }
}

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(consentForm: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(formError: FormError)
    }

    fun getConsentInformation(context: Context) = consentInformation

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        post { listener.onConsentFormDismissed(null) }
    }

    fun loadConsentForm(
        context: Context,
        onSuccess: OnConsentFormLoadSuccessListener,
        onFailure: OnConsentFormLoadFailureListener
    ) {
        post { onSuccess.onConsentFormLoadSuccess(ConsentForm()) }
    }
}

/*
 * Application class that publishes itself through the companion instance on create, runs core and
 * preference setup, stores a native ads code in preferences, and, as a lifecycle observer, marks
 * billing as returning from background on stop unless recording is active.
 */
package com.jalsavan.screenrecording.application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.billing.BillingBaseActivity
import com.common.module.storage.AppPref
import com.common.module.utils.setBaseWindowDimensions
import app.dialog.AppConstants
import core.CoreApplication
import core.CoreSetup
import java.util.Date
import java.util.Random

class BaseApplication : CoreApplication(), LifecycleEventObserver {

    companion object {
        var isInForeground = true
        lateinit var instance: BaseApplication
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                if (!AppConstants.recording) {
                    BillingBaseActivity.isFromBackground = true
                }
            }

            else -> { }
        }
    }

    /**
     * Seconds since epoch folded into Int range, e.g. 5,000,000,000,000 ms gives 5,000,000,000 s,
     * mod 2,147,483,647 = 705,032,706; on an exception, a random value from 10 to 9008.
     */
    fun generateUniqueId(): Int = try { (Date().time / 1000L % Int.MAX_VALUE).toInt() } catch (ex: java.lang.Exception) { ex.printStackTrace(); Random().nextInt(8999) + 10 }

    override fun onCreate() {
        super.onCreate()
        instance = this
        CoreSetup.setup(this)
        AppPref.initialize(this)
        setBaseWindowDimensions(this)
        AppPref.getInstance().setValue("NATIVE_ADS_CODE", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
    }

}

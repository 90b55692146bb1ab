package core

import android.app.Application

/**
 * Base of the app's Application class.
 */
open class CoreApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}

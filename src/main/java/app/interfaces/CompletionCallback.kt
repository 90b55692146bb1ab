/*
 * Declares a no-argument callback that tells a screen its pending work has completed.
 */
package app.interfaces

/**
 * Called once a screen's billing, consent or loading work has finished.
 */
interface CompletionCallback {
    fun onComplete()
}

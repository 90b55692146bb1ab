/*
 * Holds one process-wide flag that starts false and can only ever turn true.
 */
package dialog

/**
 * Whether the Mobile Ads SDK has finished initialising (set by CoreSetup).
 */
object AdConfig {
    private var initialized = false

    fun isInitialized(): Boolean = initialized

    /**
     * Internal, so only code in this module can set it.
     */
    internal fun setInitialized() {
        initialized = true
    }
}

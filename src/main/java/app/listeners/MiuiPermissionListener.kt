/*
 * A two-choice callback: the user skipped or allowed the Miui permission step.
 */
package app.listeners

interface MiuiPermissionListener {
    fun onSkip()
    fun onAllow()
}

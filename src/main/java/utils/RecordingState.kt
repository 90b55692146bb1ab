/*
 * Constants for the shared recording state. Only COUNTDOWN counts as busy, so taps are accepted
 * while idle, recording or paused.
 */
package utils

import app.dialog.AppConstants

/** Values of AppConstants.recordingState, which ScreenRecordingService keeps up to date. */
object RecordingState {
    const val IDLE = 0
    const val COUNTDOWN = 1
    const val RECORDING = 2
    const val PAUSED = 3

    /** True while a tap on the record button must wait: the countdown before recording runs. */
    fun isBusy(): Boolean = AppConstants.recordingState == COUNTDOWN
}

/*
 * Events of one FfmpegTask run: onStart, then any number of onProgress calls, then exactly one of
 * onSuccess, onError or onCancel.
 */
package ffmpeg

/**
 * Reports an FfmpegTask's run on the main thread. onProgress gives the output time reached, in
 * milliseconds.
 */
interface FfmpegCallback {
    fun onStart()
    fun onProgress(newProgress: Int?)
    fun onSuccess(message: String?)
    fun onError(message: String?)
    fun onCancel()
}

/*
 * Wraps one external ffmpeg process. execute() calls onStart on the caller's thread, and a new
 * thread then starts the process, parses every output line, waits for it to exit and posts the
 * outcome. Starting the process and cancel() are both synchronized on the task. A cancel that
 * arrives before the start therefore means the process is never launched, and one that arrives
 * after it kills the process. Once the task is cancelled, progress posts are dropped and onCancel
 * takes precedence over any exit code.
 */
package ffmpeg

import android.os.Handler
import android.os.Looper

/**
 * Runs the system's ffmpeg binary (found on the PATH) with the given arguments on a background
 * thread and reports to its FfmpegCallback on the main thread. cancel() stops ffmpeg; files it
 * wrote are left to the caller.
 */
class FfmpegTask {

    private var callback: FfmpegCallback? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var process: Process? = null
    @Volatile private var cancelled = false

    fun setCallback(callback: FfmpegCallback): FfmpegTask {
        this.callback = callback
        return this
    }

    fun execute(args: Array<String>): FfmpegTask {
        callback?.onStart()
        Thread { run(args) }.start()
        return this
    }

    @Synchronized
    fun cancel() {
        cancelled = true
        // A kill, not a TERM: ffmpeg waiting on its input ignores TERM.
        process?.destroyForcibly()
    }

    private fun run(args: Array<String>) {
        val output = StringBuilder()
        val exitCode = try {
            // -progress writes key=value lines to stdout; out_time_us is the output time reached.
            val p = synchronized(this) {
                // Cancelled before launch: the exit code becomes -1, and the final post still
                // reports onCancel because the flag is set.
                if (cancelled) null
                else ProcessBuilder(listOf("ffmpeg", "-nostdin", "-nostats", "-progress", "pipe:1") + args)
                    .redirectErrorStream(true).start().also { process = it }
            }
            if (p == null) -1 else {
                p.inputStream.bufferedReader().forEachLine { line ->
                    if (line.startsWith("out_time_us=")) {
                        // For example, 5000000 microseconds is posted as 5000 ms; a value such as
                        // N/A fails toLongOrNull and is skipped.
                        line.substringAfter('=').toLongOrNull()?.let { us ->
                            mainHandler.post { if (!cancelled) callback?.onProgress((us / 1000).toInt()) }
                        }
                    } else if (!line.matches(PROGRESS_LINE)) {
                        // Other key=value progress lines are dropped, so only ffmpeg's merged log
                        // text is kept for the result.
                        output.append(line).append('\n')
                    }
                }
                p.waitFor()
            }
        } catch (e: Exception) {
            output.append(e.toString())
            -1
        }
        mainHandler.post {
            when {
                cancelled -> callback?.onCancel()
                exitCode == 0 -> callback?.onSuccess(output.toString())
                else -> callback?.onError(output.toString().trim().lines().lastOrNull())
            }
        }
    }

    private companion object {
        val PROGRESS_LINE = Regex("\\w+=.*")
    }
}

/*
 * Lets the user choose a start and an end second of a video file, preview that range and cut it
 * into a new MP4 with FFmpeg. The path from the intent is checked and its duration read, and the
 * VideoView gets the file only once the tile strip has been laid out. When the player is prepared,
 * initRange spans the whole video, and from then on the range bar's thumbs set startSeconds and
 * endSeconds. Playback is driven by a 100 ms Handler loop that mirrors the position onto the seek
 * bar and stops at endSeconds. Trim builds an output path and an argument array, runs FfmpegTask,
 * and its callbacks drive the loading overlay, the trimming and saving flags and, on success, the
 * list of trimmed videos.
 */
package com.jalsavan.screenrecording.activities

import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.VideoView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.billing.BillingBaseActivity
import app.dialog.AppConstants
import app.dialog.AppUtils
import app.dialog.DateUtils
import app.dialog.FileUtils
import app.dialog.WindowUtils
import app.dialog.showMultiPurposeDialog
import app.interfaces.CompletionCallback
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.customvideoviews.CustomRangeSeekBar
import com.jalsavan.screenrecording.customvideoviews.TileView
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import ffmpeg.FfmpegCallback
import ffmpeg.FfmpegTask
import listeners.RangeChangeListener
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TrimVideoActivity : BillingBaseActivity(), AudioManager.OnAudioFocusChangeListener,
    CompletionCallback, View.OnClickListener {

    /**
     * True from the Trim tap until FFmpeg ends or is cancelled, so a second tap cannot start a
     * second job; onResume clears it again.
     */
    private var saving = false
    /**
     * Set only by the FFmpeg onStart callback; while true, back offers to stop the job instead of
     * discarding the video.
     */
    private var trimming = false
    private var seeking = false
    private var rangeInitialized = false
    /**
     * Shortest range in seconds that Trim accepts; it also keeps the divisor in the progress
     * callback at six or more.
     */
    private var minLengthSeconds = 6
    /**
     * Built on the thread that creates the activity, so progressRunnable posts back to the UI
     * thread that owns the views.
     */
    private val handler = Handler()
    /**
     * The selected range in whole seconds of the source video; both are ints and also feed the
     * FFmpeg -ss and -t values.
     */
    private var startSeconds = 0
    private var endSeconds = 0
    private var selectedSeconds = 0
    private var durationSeconds = 0
    /**
     * Duration in milliseconds as VideoView reports it, used to size the seek bar in seconds.
     */
    private var durationMillis = 0
    private var videoPath: String? = null

    private var outputPath: String? = null
    private var trimTask: FfmpegTask? = null
    private var sourceDurationSeconds: Long = 0

    private var videoHeight = 0
    private var videoWidth = 0

    private var started = false

    private var audioManager: AudioManager? = null

    protected override fun getLayoutId(): Int? = R.layout.activity_trim_video

    protected override fun getCompletionCallback(): CompletionCallback = this

    /**
     * Polling loop that mirrors playback onto the seek bar and time label while the video plays;
     * play starts it and pause, resetPlaybackUi and a seek-bar touch stop it.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (findViewById<IndicatorSeekBar>(R.id.seekBar) == null) return

            findViewById<IndicatorSeekBar>(R.id.seekBar)
                .setProgress((findViewById<VideoView>(R.id.videoView).getCurrentPosition() / 1000).toFloat())

            findViewById<AppCompatTextView>(R.id.tvCurrentTime).setText(
                DateUtils.formatElapsedTime(
                    findViewById<VideoView>(R.id.videoView).getCurrentPosition().toLong()
                )
            )

            // Reposts itself before the end check; when the end is reached, resetPlaybackUi
            // removes this pending post, so the loop stops.
            handler.postDelayed(this, 100)

            // Integer seconds are compared, so with 100 ms polling any position from, for example,
            // 40000 to 40999 ms matches an endSeconds of 40, and playback is rewound to the range
            // start.
            if (findViewById<VideoView>(R.id.videoView).getCurrentPosition() / 1000 == endSeconds) {
                resetPlaybackUi()
                findViewById<VideoView>(R.id.videoView).pause()
                findViewById<IndicatorSeekBar>(R.id.seekBar).setMax((durationMillis.toFloat()) / 1000)
                findViewById<VideoView>(R.id.videoView).seekTo(startSeconds * 1000)
                findViewById<IndicatorSeekBar>(R.id.seekBar)
                    .setProgress((findViewById<VideoView>(R.id.videoView).getCurrentPosition() / 1000).toFloat())
                findViewById<AppCompatImageView>(R.id.ivPlay).setVisibility(View.VISIBLE)
            }
        }
    }

    // -------------------------------------------------------------------------
    // FFmpeg pipeline
    // -------------------------------------------------------------------------

    private fun runFfmpeg(ffmpegQuery: Array<String>) {
        try {
            // The callbacks below touch views directly, so they are expected on the UI thread;
            // execute hands the argument array to the task.
            trimTask = FfmpegTask().setCallback(object : FfmpegCallback {

                override fun onStart() {
                    trimming = true
                    findViewById<RelativeLayout>(R.id.rlLoading).setVisibility(View.VISIBLE)
                    // Greys out the whole editor so the range, play and Trim cannot change the
                    // values the running command was built from.
                    AppUtils.setViewEnabledRecursively(findViewById<RelativeLayout>(R.id.rlMainLayout), false)
                }

                override fun onError(message: String?) {
                    if (findViewById<RelativeLayout>(R.id.rlLoading).getVisibility() == View.VISIBLE) {
                        findViewById<RelativeLayout>(R.id.rlLoading).setVisibility(View.GONE)
                    }
                    // The trim is over: the range, Trim and back work again.
                    trimming = false
                    saving = false
                    AppUtils.setViewEnabledRecursively(findViewById<RelativeLayout>(R.id.rlMainLayout), true)
                    // play seeks to the seek bar's current second, so playback resumes where the
                    // bar was left.
                    play()
                }

                override fun onProgress(newProgress: Int?) {
                    // Integer arithmetic on the reported value and the range length: a value of
                    // 30000 with a 60-second range gives 30000 / 60 = 500, then 500 / 10 = 50,
                    // shown as "50 %". The range is at least minLengthSeconds here, so the divisor
                    // is never zero.
                    val percent = newProgress!! / (endSeconds - startSeconds) / 10
                    if (findViewById<ProgressBar>(R.id.progressBar) != null) {
                        findViewById<ProgressBar>(R.id.progressBar).setProgress(percent)
                    }
                    if (findViewById<AppCompatTextView>(R.id.tvProgressPercent) != null) {
                        findViewById<AppCompatTextView>(R.id.tvProgressPercent)
                            .setText("" + percent + " %")
                    }
                }

                override fun onSuccess(message: String?) {
                    if (findViewById<RelativeLayout>(R.id.rlLoading).getVisibility() == View.VISIBLE) {
                        findViewById<RelativeLayout>(R.id.rlLoading).setVisibility(View.GONE)
                    }
                    trimming = false
                    saving = false
                    // Leaves the overlay hidden but the main layout disabled, since
                    // openTrimmedVideos finishes this activity anyway.
                    openTrimmedVideos()
                }

                override fun onCancel() {}
            }).execute(ffmpegQuery)
        } catch (e: Exception) {
            // Only errors thrown while setting up or starting the task land here; failures
            // reported later go to onError.
            e.printStackTrace()
        }
    }

    // -------------------------------------------------------------------------
    // Init
    // -------------------------------------------------------------------------

    private fun init() {
        setUpToolbar()
        WindowUtils.applyStatusBarPadding(this, findViewById<RelativeLayout>(R.id.rlRoot))
        WindowUtils.applyWindowFlags(this)
        // Order matters: the path must be loaded before the thumbnail step reads it, and the
        // player listeners are set here before the posted block gives the VideoView its URI.
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        loadVideoFromIntent()
        loadThumbnailsAsync()
        setPlayerListeners()
        setRangeListener()
        setSeekBarListener()
        setClickListeners()
        // From API 23 on it asks for lasting focus, on older versions for transient focus; either
        // request makes onAudioFocusChange the listener for later changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager!!.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN)
        } else {
            audioManager!!.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    private fun setUpToolbar() {
        hideSystemUi()
        // Pushes the toolbar content below the status bar by that bar's height.
        findViewById<Toolbar>(R.id.toolbar)
            .setPadding(0, getStatusBarHeight(this), 0, 0)
        findViewById<AppCompatTextView>(R.id.tvTitle).setText(getString(R.string.videos))
        findViewById<AppCompatImageView>(R.id.ivEnd).setImageResource(R.drawable.ic_back)
        findViewById<AppCompatImageView>(R.id.ivEnd).setVisibility(View.VISIBLE)
        // The toolbar's save text is reused as the Trim button.
        findViewById<AppCompatTextView>(R.id.tvSave).setText(getString(R.string.trim))
        findViewById<AppCompatTextView>(R.id.tvSave).setVisibility(View.VISIBLE)
    }

    // -------------------------------------------------------------------------
    // Pipeline helpers
    // -------------------------------------------------------------------------

    /** Reads the video path from the intent extras and loads its duration. */
    private fun loadVideoFromIntent() {
        // With no extras nothing is loaded and videoPath stays null. A missing file goes through
        // onBackPressed, which shows the discard dialog, because trimming is still false.
        if (intent.extras != null) {
            videoPath = intent.getStringExtra("videoPath")
            if (File(videoPath.toString()).exists()) {
                readVideoDuration(videoPath.toString())
            } else {
                showToast(getString(R.string.invalid_video_file), true)
                onBackPressed()
            }
        }
    }

    /** Reads the video duration in seconds; falls back to 1 on failure. */
    private fun readVideoDuration(pathStr: String) {
        val mmr = MediaMetadataRetriever()
        try {
            // A plain path goes through Uri.parse; any failure, such as a null duration key
            // hitting the !!, lands in the catch.
            mmr.setDataSource(this, Uri.parse(pathStr))
            sourceDurationSeconds =
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
                    .toLong() / 1000
        } catch (e: Exception) {
            // A failing read still leaves a duration of 1 second rather than 0.
            sourceDurationSeconds = 1
        } finally {
            // Runs on success and on failure, so the retriever is always released.
            mmr.release()
        }
    }

    private fun loadThumbnailsAsync() {
        // Posting waits until the tile view has been laid out, so it can size its thumbnails; the
        // VideoView is given the URI at the same time, which later fires the prepared listener.
        findViewById<TileView>(R.id.tileView).post {
            if (File(videoPath.toString()).exists()) {
                setThumbnailVideo(Uri.parse(videoPath.toString()))
                findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse(videoPath))
            }
        }
    }

    private fun setThumbnailVideo(uri: Uri) {
        findViewById<TileView>(R.id.tileView).setVideo(uri)
    }

    // -------------------------------------------------------------------------
    // Listeners / helpers
    // -------------------------------------------------------------------------

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvSave)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivPlay)?.setOnClickListener(this)
    }

    private fun setRangeListener() {
        findViewById<CustomRangeSeekBar>(R.id.rangeSeekBar).setOnRangeChangeListener(
            object : RangeChangeListener {
                override fun onRangeCreated(rangeSeekBar: CustomRangeSeekBar, id: Int, percent: Float) {}
                override fun onRangeStart(rangeSeekBar: CustomRangeSeekBar, id: Int, percent: Float) {}
                override fun onRangeEnd(rangeSeekBar: CustomRangeSeekBar, id: Int, percent: Float) {}
                // Only live drags are handled; the created, start and end events are ignored.
                override fun onRangeChanged(rangeSeekBar: CustomRangeSeekBar, id: Int, percent: Float) {
                    seekToRangeBound(id, percent)
                }
            }
        )
    }

    private fun seekToRangeBound(id: Int, percent: Float) {
        // id 0 is the left (start) thumb, id 1 the right (end) thumb
        when (id) {
            0 -> {
                // percent runs over the bar's scale of 0 to 100: with 120 s and the left thumb at
                // 25.5 %, 120 * 25.5 / 100 = 30.6, truncated to 30, and the player jumps to 30000
                // ms.
                startSeconds = (durationSeconds * percent / 100).toInt()
                findViewById<VideoView>(R.id.videoView).seekTo(startSeconds * 1000)
            }
            // Moving the end thumb does not seek; the range end only takes effect through the
            // progress loop's end check.
            1 -> endSeconds = (durationSeconds * percent / 100).toInt()
        }
        try {
            // Whichever thumb moved, the seek bar and player are put back at the range start, so
            // the preview always starts from there.
            selectedSeconds = endSeconds - startSeconds
            findViewById<IndicatorSeekBar>(R.id.seekBar).setMax((durationMillis.toFloat()) / 1000)
            findViewById<VideoView>(R.id.videoView).seekTo(startSeconds * 1000)
            findViewById<IndicatorSeekBar>(R.id.seekBar).setProgress(startSeconds.toFloat())

            var start = startSeconds.toString()
            if (startSeconds < 10) start = "0$startSeconds"
            var end = endSeconds.toString()
            if (endSeconds < 10) end = "0$endSeconds"
            // Splits whole seconds into minutes and seconds: 75 gives 1 and 15, shown as "01:15";
            // the zero-padded strings parse back to the same numbers.
            val minsTrim   = start.toInt() / 60
            val secondsTrim = start.toInt() % 60
            val minsEndTrim   = end.toInt() / 60
            val secondsEndTrim = end.toInt() % 60
            val currentTrimTime = String.format(Locale.US, "%02d:%02d", minsTrim, secondsTrim)
            val endEndTrimTime  = String.format(Locale.US, "%02d:%02d", minsEndTrim, secondsEndTrim)
            findViewById<AppCompatTextView>(R.id.tvCurrentTime).setText(currentTrimTime)
            findViewById<AppCompatTextView>(R.id.tvTotalTime).setText(endEndTrimTime)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setSeekBarListener() {
        findViewById<IndicatorSeekBar>(R.id.seekBar)
            .setOnSeekChangeListener(object : OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams) {
                    if (seekParams.fromUser) {
                        // A position of 0 dragged by the user is ignored, so the player is not
                        // moved to the very start.
                        if (seekParams.progress < 1) return
                        seeking = true
                        if (findViewById<VideoView>(R.id.videoView) != null) {
                            // The bar counts whole seconds, so the target is progress * 1000 ms.
                            findViewById<VideoView>(R.id.videoView).seekTo(
                                findViewById<IndicatorSeekBar>(R.id.seekBar).getProgress() * 1000
                            )
                        }
                        findViewById<AppCompatTextView>(R.id.tvCurrentTime).setText(
                            DateUtils.formatElapsedTime(
                                findViewById<VideoView>(R.id.videoView).getCurrentPosition().toLong()
                            )
                        )
                    }
                }
                override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {
                    // Stops the polling while the finger is down, so the loop does not pull the
                    // thumb back during a drag.
                    handler.removeCallbacks(progressRunnable)
                }
                override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                    if (findViewById<VideoView>(R.id.videoView) != null) {
                        findViewById<VideoView>(R.id.videoView).seekTo(
                            findViewById<IndicatorSeekBar>(R.id.seekBar).getProgress() * 1000
                        )
                    }
                    // Polling resumes only if the video is playing; otherwise only the time label
                    // is refreshed once.
                    if (findViewById<VideoView>(R.id.videoView).isPlaying()) {
                        handler.postDelayed(progressRunnable, 10)
                    } else {
                        findViewById<AppCompatTextView>(R.id.tvCurrentTime).setText(
                            DateUtils.formatElapsedTime(
                                findViewById<VideoView>(R.id.videoView).getCurrentPosition().toLong()
                            )
                        )
                    }
                }
            })
    }

    private fun setPlayerListeners() {
        // Runs once the VideoView has prepared the file; this is the first point where the real
        // duration and frame size are known.
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener { mediaPlayer ->
            videoHeight  = mediaPlayer.getVideoHeight()
            videoWidth   = mediaPlayer.getVideoWidth()
            durationMillis = findViewById<VideoView>(R.id.videoView).getDuration()
            onDurationKnown(mediaPlayer)
            // Puts playback at the range start, which is 0 on the first prepare and the chosen
            // start on later ones.
            findViewById<VideoView>(R.id.videoView).seekTo(startSeconds * 1000)
        }
        findViewById<VideoView>(R.id.videoView).setOnCompletionListener(
            MediaPlayer.OnCompletionListener { resetPlaybackUi() }
        )
    }

    private fun onDurationKnown(mp: MediaPlayer) {
        durationSeconds = mp.getDuration() / 1000
        // The guard makes only the first prepare set up the range; a later prepare keeps the range
        // the user has already chosen.
        if (!rangeInitialized) {
            rangeInitialized = true
            initRange()
        }
    }

    /**
     * Called from onResume, from the play toggle and after an FFmpeg error; it resumes from the
     * seek bar's second, not from startSeconds.
     */
    private fun play() {
        if (findViewById<VideoView>(R.id.videoView) != null) {
            findViewById<VideoView>(R.id.videoView).seekTo(
                findViewById<IndicatorSeekBar>(R.id.seekBar).getProgress() * 1000
            )
            findViewById<IndicatorSeekBar>(R.id.seekBar)
                .setProgress((findViewById<VideoView>(R.id.videoView).getCurrentPosition() / 1000).toFloat())
            findViewById<IndicatorSeekBar>(R.id.seekBar).setMax((durationMillis.toFloat()) / 1000)
            findViewById<VideoView>(R.id.videoView).start()
            findViewById<AppCompatImageView>(R.id.ivPlay)
                .setImageResource(R.drawable.ic_pause_trim)
            scheduleProgressUpdates()
        }
    }

    /**
     * Removes the polling before pausing, so the bar stops exactly where playback stopped.
     */
    private fun pause() {
        if (findViewById<VideoView>(R.id.videoView) != null) {
            handler.removeCallbacks(progressRunnable)
            findViewById<VideoView>(R.id.videoView).pause()
            findViewById<AppCompatImageView>(R.id.ivPlay)
                .setImageResource(R.drawable.ic_play_trim)
        }
    }

    private fun togglePlayback() {
        // Decides from the player's live state, not from a flag, so the toggle also matches pauses
        // caused by audio focus or lifecycle.
        if (findViewById<VideoView>(R.id.videoView).isPlaying()) pause() else play()
    }

    /**
     * Shared by the end-of-range check and the completion listener: stops polling, rewinds to
     * startSeconds and shows the play icon and the current time.
     */
    private fun resetPlaybackUi() {
        handler.removeCallbacks(progressRunnable)
        findViewById<VideoView>(R.id.videoView).pause()
        findViewById<IndicatorSeekBar>(R.id.seekBar).setMax((durationMillis.toFloat()) / 1000)
        findViewById<VideoView>(R.id.videoView).seekTo(startSeconds * 1000)
        findViewById<IndicatorSeekBar>(R.id.seekBar)
            .setProgress((findViewById<VideoView>(R.id.videoView).getCurrentPosition() / 1000).toFloat())
        findViewById<AppCompatImageView>(R.id.ivPlay)
            .setImageResource(R.drawable.ic_play_trim)
        findViewById<AppCompatTextView>(R.id.tvCurrentTime).setText(
            DateUtils.formatElapsedTime(
                findViewById<VideoView>(R.id.videoView).getCurrentPosition().toLong()
            )
        )
    }

    private fun scheduleProgressUpdates() {
        handler.postDelayed(progressRunnable, 100)
    }

    private fun initRange() {
        // Both values come from the same player, so the second test normally holds; a zero
        // duration takes the else branch, which avoids dividing by zero in the thumb values.
        if (durationSeconds > 0 && durationSeconds >= durationMillis / 1000) {
            startSeconds = 0
            endSeconds   = durationSeconds
            // Puts the thumbs at 0 % and 100 %: with 95 s the values are 0 * 100 / 95 = 0 and 95 *
            // 100 / 95 = 100.
            findViewById<CustomRangeSeekBar>(R.id.rangeSeekBar)
                .setThumbValue(0, startSeconds * 100 / durationSeconds)
            findViewById<CustomRangeSeekBar>(R.id.rangeSeekBar)
                .setThumbValue(1, endSeconds * 100 / durationSeconds)
        } else {
            startSeconds = 0
            endSeconds   = durationSeconds
        }
        selectedSeconds = durationSeconds
        // Redraws the range bar with the new thumb values.
        findViewById<CustomRangeSeekBar>(R.id.rangeSeekBar).refresh()
        findViewById<IndicatorSeekBar>(R.id.seekBar).setMax((durationMillis.toFloat()) / 1000)
        findViewById<VideoView>(R.id.videoView).seekTo(startSeconds * 1000)

        var start = startSeconds.toString()
        if (startSeconds < 10) start = "0$startSeconds"
        var end = endSeconds.toString()
        if (endSeconds < 10) end = "0$endSeconds"
        val minsTrim    = start.toInt() / 60
        val secondsTrim = start.toInt() % 60
        val minsEndTrim    = end.toInt() / 60
        val secondsEndTrim = end.toInt() % 60
        // Labels show the range bounds, for example 95 s as "00:00" and "01:35".
        findViewById<AppCompatTextView>(R.id.tvCurrentTime).setText(
            String.format(Locale.US, "%02d:%02d", minsTrim, secondsTrim)
        )
        findViewById<AppCompatTextView>(R.id.tvTotalTime).setText(
            String.format(Locale.US, "%02d:%02d", minsEndTrim, secondsEndTrim)
        )
    }

    // -------------------------------------------------------------------------
    // Save / trim flow
    // -------------------------------------------------------------------------

    private fun onSaveClicked() {
        // Too-short ranges are refused with a message. A second tap while a job is pending matches
        // neither branch and does nothing.
        if (endSeconds - startSeconds < minLengthSeconds) {
            showToast(getString(R.string.video_lenght_invalid_msg), true)
        } else if (!saving) {
            saving = true
            startTrimming()
        }
    }

    private fun buildFfmpegArgs(): Array<String> {
        // Twenty fixed slots, each of them filled below; the option order follows ffmpeg's
        // command-line syntax.
        val command = Array(20) { "" }
        command[0] = "-threads"
        // One encoder thread per available processor.
        command[1] = "" + Runtime.getRuntime().availableProcessors()
        command[2] = "-i"
        command[3] = videoPath!!
        // With -ss after -i, ffmpeg decodes from the start and drops output until that second; for
        // a range of 10 to 40 this gives "-ss 10 -t 30".
        command[4] = "-ss"
        command[5] = startSeconds.toString()
        command[6] = "-t"
        command[7] = (endSeconds - startSeconds).toString()
        command[8] = "-vcodec"
        command[9] = "libx264"
        // x264 with CRF 30 and the ultrafast preset favours encoding speed over output quality and
        // size.
        command[10] = "-crf"
        command[11] = "30"
        command[12] = "-preset"
        command[13] = "ultrafast"
        command[14] = "-strict"
        command[15] = "experimental"
        command[16] = "-async"
        command[17] = "1"
        // -y overwrites the output without asking; the output path must already have been set by
        // startTrimming.
        command[18] = "-y"
        command[19] = outputPath!!
        return command
    }

    private fun startTrimming() {
        // Stops preview playback so the player and progress loop are idle during encoding.
        if (findViewById<VideoView>(R.id.videoView).isPlaying()) pause()

        val destinationDir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File(FileUtils.getTrimVideoDirectory(this))
        } else {
            File(AppConstants.publicDirectoryPath)
        }
        // mkdir makes only one level, so the parent is created first and the trim folder inside it
        // afterwards.
        if (!destinationDir.exists()) destinationDir.mkdir()

        // From API 30 on, parent and trim folder are the same directory from FileUtils; before
        // that the subfolder name is appended to the public path.
        val destinationPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            FileUtils.getTrimVideoDirectory(this)
        } else {
            AppConstants.publicDirectoryPath + AppConstants.TRIM_VIDEOS_SUBDIR
        }
        val trimDir = File(destinationPath)
        if (!trimDir.exists()) trimDir.mkdir()

        // The 14-digit timestamp makes the file name unique per second, such as trim_video_
        // followed by 14 digits and .mp4.
        val timeStamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        val videoName = "/trim_video_" + timeStamp + ".mp4"

        // Set before the arguments are built, because buildFfmpegArgs and onCancelTrimClicked read
        // it with !!.
        outputPath = trimDir.toString() + videoName
        runFfmpeg(buildFfmpegArgs())
    }

    private fun openTrimmedVideos() {
        // Passes the new file's path under the same videoPath key this activity reads, then
        // finishes so back does not return to the editor.
        val intent = Intent(this, ListOfTrimmedVideosActivity::class.java)
        intent.putExtra("videoPath", outputPath)
        startActivity(intent)
        showToast(getString(R.string.trim_successfully))
        finish()
    }

    // -------------------------------------------------------------------------
    // Lifecycle & callbacks
    // -------------------------------------------------------------------------

    override fun onResume() {
        super.onResume()
        // Clears the save guard whenever the screen comes back, then resumes preview playback.
        saving = false
        play()
        started = true
    }

    override fun onPause() {
        super.onPause()
        // Playback and polling stop whenever the activity leaves the foreground.
        pause()
    }

    override fun onStop() {
        super.onStop()
        started = false
    }

    override fun onDestroy() {
        // Gives back the audio focus that init requested.
        audioManager?.abandonAudioFocus(this)
        super.onDestroy()
    }

    override fun onClick(view: View?) {
        when (view?.getId()) {
            // The toolbar's end icon acts as back, Trim starts the save flow and the play icon
            // toggles playback.
            R.id.ivEnd   -> onBackPressed()
            R.id.tvSave  -> onSaveClicked()
            R.id.ivPlay  -> togglePlayback()
        }
    }

    /**
     * Reapplies the same status-bar padding and window flags that init sets.
     */
    override fun onComplete() {
        WindowUtils.applyStatusBarPadding(this, findViewById<RelativeLayout>(R.id.rlRoot))
        WindowUtils.applyWindowFlags(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Loss of focus of any kind pauses playback, and so does regaining focus; nothing
            // resumes it automatically.
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            AudioManager.AUDIOFOCUS_GAIN -> pause()
        }
    }

    override fun onBackPressed() {
        // Back never falls through to the default behaviour: it always shows a dialog whose button
        // decides what happens next.
        if (trimming) {
            showMultiPurposeDialog(
                this, R.drawable.ic_trim,
                getString(R.string.trim_video),
                getString(R.string.something_is_in_progress),
                { view -> onCancelTrimClicked(view) },
                getString(R.string.stop)
            )
        } else {
            showMultiPurposeDialog(
                this, R.drawable.ic_trim,
                getString(R.string.trim_video),
                getString(R.string.are_you_sure_you_want_to_continue_your_selected_video_will_be_discarded),
                { view -> onDiscardClicked(view) },
                getString(R.string.discard)
            )
        }
    }

    // -------------------------------------------------------------------------
    // Dialog callbacks
    // -------------------------------------------------------------------------

    private fun onDiscardClicked(view: View) {
        pause()
        // Replaces this activity's intent with one for the main screen and starts it, then closes
        // this screen with the transition from WindowUtils.
        setIntent(Intent(this, MainActivity::class.java))
        startActivity(getIntent())
        WindowUtils.finishWithTransition(this)
    }

    private fun onCancelTrimClicked(view: View) {
        // Reached only from the dialog shown while trimming, after startTrimming has set
        // outputPath, so the partial output file is deleted.
        FileUtils.deleteFile(outputPath!!)
        // The UI reset only runs if the overlay is still showing; the task is cancelled in either
        // case.
        if (findViewById<RelativeLayout>(R.id.rlLoading).getVisibility() == View.VISIBLE) {
            findViewById<RelativeLayout>(R.id.rlLoading).setVisibility(View.GONE)
            findViewById<ProgressBar>(R.id.progressBar).setProgress(0)
            findViewById<AppCompatTextView>(R.id.tvProgressPercent)?.setText("0 %")
            trimming = false
            saving   = false
            AppUtils.setViewEnabledRecursively(findViewById<RelativeLayout>(R.id.rlMainLayout), true)
        }
        trimTask!!.cancel()
    }
}

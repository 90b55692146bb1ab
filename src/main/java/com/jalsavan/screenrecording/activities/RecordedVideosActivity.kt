/*
 * Lists the .mp4 recordings in the app's video folder and lets the user play, share, edit, rename,
 * trim, delete or inspect them. Each load scans the folder on an IO coroutine, then switches to
 * the main thread, keeps the loading view up until at least 1650 ms after the load began, and
 * builds a new adapter. A long press enters selection mode, where taps toggle rows and the toolbar
 * offers delete, share and select-all. selectedVideos, selectedCount and each model's isSelected
 * and isInSelectionMode flags are changed together and reset together by exitSelectionMode.
 * Per-row actions arrive from a drop-down as an index into dropDownItems.
 */
package com.jalsavan.screenrecording.activities

import app.adapters.VideoAdapter
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider
import app.billing.BillingBaseActivity
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.datalayers.models.DropDownModel
import com.jalsavan.screenrecording.datalayers.models.VideoModel
import app.interfaces.CompletionCallback
import app.interfaces.DropDownSelectedValueListener
import app.listeners.TextInputListener
import listeners.VideoClickListener
import kotlinx.android.synthetic.main.activity_recorded_videos.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import refresh.ActivityRefreshManager
import app.dialog.AppConstants
import app.dialog.AppUtils
import app.dialog.showDialogForEditText
import app.dialog.showMultiPurposeDialog
import app.dialog.showVideoDetailsDialog
import app.dialog.FileUtils
import app.dialog.WindowUtils
import java.io.File

/**
 * Returns itself from getCompletionCallback, and onComplete reapplies the window insets.
 */
class RecordedVideosActivity : BillingBaseActivity(), VideoClickListener, DropDownSelectedValueListener, CompletionCallback {

    /**
     * Replaced on the main thread by each load; being lateinit, it must not be read before the
     * first load has assigned it.
     */
    private lateinit var lstVideos: MutableList<VideoModel>
    /**
     * populateAdapter creates a new instance on every load, and the selection methods call
     * notifyDataSetChanged on whichever instance is current.
     */
    private lateinit var videoAdapter: VideoAdapter
    /**
     * Non-null only while a row's drop-down is showing; its dismiss listener clears it.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * selectionMode and normalMode are always set as opposites, in onItemLongClick and in
     * exitSelectionMode.
     */
    private var selectionMode = false
    private var normalMode = true
    /**
     * Kept in step with selectedVideos; selectVideo compares it with lstVideos.size to decide the
     * select-all icon.
     */
    private var selectedCount = 0
    /**
     * Written only by setSelectAllIcon and read by toggleSelectAll to choose between selecting all
     * and clearing.
     */
    private var allSelected = false
    /**
     * Epoch milliseconds before which the loading view stays visible; each load sets it to the
     * start time plus 1650.
     */
    private var loadDeadline: Long? = null
    /**
     * Cancelled in onDestroy, which also cancels any pending withContext hand-off to the main
     * thread, because that block runs as a child of this scope's job.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    private val selectedVideos = mutableListOf<VideoModel>()
    /**
     * onValueSelected maps itemId 0 to 5 onto this same order, so reordering these entries means
     * changing that when as well.
     */
    private val dropDownItems = mutableListOf<DropDownModel>()

    override fun getLayoutId(): Int? = R.layout.activity_recorded_videos

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        setUpToolbar()
        applyWindowInsets()
        setUpDropDownItems()
        setUpEmptyView()
        getListOfAllRecordedVideos()
        setUpClickListeners()

        // The registered callback reruns the full load: loading view, folder scan and a new
        // adapter.
        ActivityRefreshManager.register(this) { getListOfAllRecordedVideos() }
    }

    override fun getCompletionCallback(): CompletionCallback = this

    override fun onComplete() {
        applyWindowInsets()
    }

    private fun setUpToolbar() {
        hideSystemUi()
        toolbar.setPadding(0, getStatusBarHeight(this), 0, 0)
        tvTitle.text = getString(R.string.videos)
        ivBack.setImageResource(R.drawable.ic_back)
        ivBack.visibility = View.VISIBLE
        ivDelete.setImageResource(R.drawable.ic_delete)
        // Starts with the unselected icon, matching the initial allSelected = false.
        ivSelectAll.setImageResource(R.drawable.ic_unselect)
    }

    private fun applyWindowInsets() {
        WindowUtils.applyStatusBarPadding(this, rlContainer)
        WindowUtils.applyWindowFlags(this)
    }

    private fun setUpDropDownItems() {
        dropDownItems.apply {
            add(DropDownModel(R.drawable.ic_share, getString(R.string.share)))
            add(DropDownModel(R.drawable.ic_edit, getString(R.string.edit)))
            add(DropDownModel(R.drawable.ic_rename, getString(R.string.rename)))
            add(DropDownModel(R.drawable.ic_trim, getString(R.string.trim)))
            add(DropDownModel(R.drawable.ic_delete, getString(R.string.delete)))
            add(DropDownModel(R.drawable.ic_details, getString(R.string.details)))
        }
    }

    private fun setUpClickListeners() {
        ivBack.setOnClickListener { onBackPressed() }
        ivDelete.setOnClickListener { showDeleteConfirmation() }
        ivSelectAll.setOnClickListener { toggleSelectAll() }
        ivShare.setOnClickListener { shareSelectedVideos() }
    }

    private fun getListOfAllRecordedVideos() {
        // Worked example: a load started at t=1000 gets deadline 2650; if the scan returns at
        // 1400, the main block delays 1250 ms before hiding the loading view.
        rlLoading.visibility = View.VISIBLE
        recyclerView.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        loadDeadline = System.currentTimeMillis() + 1650

        // Only the scan runs on IO; every view change happens inside the Main block.
        coroutineScope.launch {
            val videos = getRecordedVideos()
            withContext(Dispatchers.Main) {
                // Swapped on the main thread, where selection and the adapter read it.
                lstVideos = videos
                // Keep the loading view visible at least until the deadline
                if (System.currentTimeMillis() < loadDeadline!!) delay(loadDeadline!! - System.currentTimeMillis())
                rlLoading.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                populateAdapter(lstVideos)
            }
        }
    }

    /**
     * Keeps names ending in ".mp4" (case-sensitive, so ".MP4" is skipped), drops files whose size
     * cannot be formatted or whose path equals AppConstants.outputPath, then reverses the list. A
     * missing folder or a null listing yields an empty list.
     */
    private fun getRecordedVideos(): MutableList<VideoModel> {
        val videos = mutableListOf<VideoModel>()
        val directoryPath = getVideoDirectory(this)
        val directory = File(directoryPath)

        if (directory.exists() && directory.listFiles() != null) {
            directory.listFiles()!!.forEach {
                if (it.name.endsWith(".mp4")) {
                    // Files for which formatFileSize returns null are skipped.
                    val videoModel = FileUtils.formatFileSize(it.length())?.let { size ->
                        VideoModel(it.absolutePath, it.name, it.lastModified(), size, false, false)
                    }
                    // videoModel is null when formatFileSize returned null, so the null check
                    // excludes those files as well.
                    if (videoModel?.videoPath != AppConstants.outputPath && videoModel != null) {
                        videos.add(videoModel)
                    }
                }
            }
        }
        // Reverses the order listFiles returned, which the platform does not guarantee; no sort by
        // date is applied.
        videos.reverse()
        return videos
    }

    /**
     * On API 30 and above the folder lives under the app directory; below that, under
     * AppConstants.publicDirectoryPath. mkdir() creates only the last level, and its result is ignored.
     */
    fun getVideoDirectory(context: Activity): String {
        val videoDirectory = File(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                FileUtils.getExternalMediaPath(context) + File.separator + AppConstants.VIDEOS_SUBDIR
            else
                AppConstants.publicDirectoryPath + AppConstants.VIDEOS_SUBDIR
        )
        if (!videoDirectory.exists()) {
            videoDirectory.mkdir()
        }
        return videoDirectory.absolutePath
    }

    /**
     * Shows emptyView explicitly when the list is empty, alongside the setEmptyView wiring from
     * setUpEmptyView.
     */
    private fun populateAdapter(videos: MutableList<VideoModel>) {
        videoAdapter = VideoAdapter(this, videos, this)
        recyclerView.adapter = videoAdapter
        if (videos.isEmpty()) emptyView.visibility = View.VISIBLE
    }

    private fun setUpEmptyView() {
        recyclerView.setEmptyView(emptyView)
        recyclerView.setEmptyData(getString(R.string.empty_video_list_msg), R.drawable.ic_empty_view, false)
    }

    /**
     * Passes this activity as the selection listener. On dismiss the list's bottom padding goes
     * back to mediumPadding and the popup reference is dropped.
     */
    override fun onMenuClick(position: Int, videoModel: VideoModel, ivMenu: AppCompatImageView) {
        popupWindow = showDropDownPopup(ivMenu, position, videoModel, dropDownItems, this)
        popupWindow?.setOnDismissListener {
            recyclerView.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.mediumPadding))
            popupWindow = null
        }
    }

    /**
     * position is not used. An itemId outside 0 to 5 matches no branch and does nothing.
     */
    override fun onValueSelected(itemId: Int, position: Int, videoModel: VideoModel) {
        when (itemId) {
            0 -> share(videoModel)
            1 -> edit(videoModel)
            2 -> rename(videoModel)
            3 -> trimVideo(videoModel)
            4 -> deleteVideo(videoModel)
            5 -> showDetails(videoModel)
        }
    }

    private fun share(videoModel: VideoModel) {
        val videoUri = FileUtils.getFileUri(videoModel.videoPath, this)
        AppUtils.shareMedia(this, videoUri, null, videoModel.videoName)
    }

    private fun edit(videoModel: VideoModel) {
        val videoUri = FileUtils.getFileUri(videoModel.videoPath, this)
        val intent = Intent(Intent.ACTION_EDIT)
        // Grants read access on the URI so the chosen editor can open the file.
        intent.setDataAndType(videoUri, "video/*")
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(intent, null))
    }

    private fun rename(videoModel: VideoModel) {
        // The input is treated as a base name and ".mp4" is appended. For example, "clip" is
        // rejected if any listed video is named "CLIP.mp4", because the duplicate check ignores
        // case.
        showDialogForEditText(
            2,
            "${getString(R.string.rename)}/${videoModel.videoName}",
            null,
            object : TextInputListener {
                override fun onTextInput(text: String, dialog: Dialog, editText: EditText) {
                    var isPresent = false
                    for (video in lstVideos) {
                        if (video.videoName.equals("$text.mp4", ignoreCase = true)) {
                            isPresent = true
                            break
                        }
                    }
                    if (isPresent)
                        editText.error = getString(R.string.rename_error_msg)
                    else {
                        // Both paths come from the current video directory plus a file name, not
                        // from videoModel.videoPath.
                        val fromFile =
                            File(getVideoDirectory(this@RecordedVideosActivity), videoModel.videoName)
                        val toFile = File(
                            getVideoDirectory(this@RecordedVideosActivity),
                            "$text.mp4"
                        )
                        // renameTo reports failure by returning false rather than throwing, so the
                        // dialog stays open with the error shown.
                        if (!fromFile.renameTo(toFile)) {
                            editText.error = getString(R.string.rename_failed_msg)
                            return
                        }
                        // Reloads from disk instead of editing lstVideos in place, so the renamed
                        // file's model is built fresh from the folder.
                        getListOfAllRecordedVideos()
                        dialog.dismiss()
                    }
                }
            })
    }

    private fun trimVideo(videoModel: VideoModel) {
        // Opening the file with MediaMetadataRetriever acts as a readability check. If
        // setDataSource throws, the toast is shown and nothing navigates. On success the
        // activity's intent property is replaced with one for the trim screen, and this screen
        // finishes.
        try {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            val videoUri = FileUtils.getFileUri(videoModel.videoPath, this)
            mediaMetadataRetriever.setDataSource(this, videoUri)
            mediaMetadataRetriever.release()
            intent = Intent(this, TrimVideoActivity::class.java)
            intent.putExtra("videoPath", videoModel.videoPath)
            intent.putExtra("fromVideoList", true)
            navigateToDifferentScreen(intent)
            finish()
        } catch (e: Exception) {
            showToast(getString(R.string.cant_trim_video))
        }
    }

    private fun showDetails(videoModel: VideoModel) {
        // Any exception thrown while building the details dialog becomes a toast.
        try {
            showVideoDetailsDialog(this, videoModel.videoPath)
        } catch (e: Exception) {
            showToast(getString(R.string.cant_find_details))
        }
    }

    private fun deleteVideo(videoModel: VideoModel) {
        showMultiPurposeDialog(
            this@RecordedVideosActivity,
            R.drawable.ic_delete,
            getString(R.string.delete),
            getString(R.string.video_delete_confirmation_msg),
            {
                // Runs only on confirmation. Removing the model from lstVideos, then
                // exitSelectionMode's notifyDataSetChanged, updates the list without a rescan.
                FileUtils.deleteFile(videoModel.videoPath)
                lstVideos.remove(videoModel)
                ActivityRefreshManager.reset()
                exitSelectionMode()
            },
            getString(R.string.delete)
        )
    }

    override fun onItemLongClick(position: Int, videoModel: VideoModel) {
        // Acts only from normal mode. Clearing normalMode ignores further long presses until
        // exitSelectionMode. Every row is flagged isInSelectionMode so the adapter can draw its
        // selection state.
        if (normalMode) {
            selectionMode = true
            selectVideo(videoModel)
            ivDelete.visibility = View.VISIBLE
            ivShare.visibility = View.VISIBLE
            for (video in lstVideos) video.isInSelectionMode = true
            videoAdapter.notifyDataSetChanged()
            normalMode = false
        }
    }

    override fun onItemClick(position: Int, videoModel: VideoModel) {
        // In selection mode a tap toggles by the model's isSelected flag. Otherwise the file opens
        // in a viewer, but only when getFileUri returns a URI.
        if (selectionMode) {
            if (!videoModel.isSelected) selectVideo(videoModel)
            else deselectVideo(videoModel)
        } else {
            val uri = FileUtils.getFileUri(videoModel.videoPath, this)
            if (uri != null) openVideo(uri)
        }
    }

    /**
     * The flag is set only when the model is found in lstVideos, yet the count always rises.
     * Example: with 3 videos, the third selection makes the count 3, so allSelected becomes true.
     */
    private fun selectVideo(videoModel: VideoModel) {
        for (video in lstVideos) {
            if (videoModel == video) {
                videoModel.isSelected = true
                break
            }
        }
        selectedVideos.add(videoModel)
        selectedCount++
        if (selectedCount == lstVideos.size) setSelectAllIcon(true)
        updateSelectionUi(selectedCount)
        videoAdapter.notifyDataSetChanged()
    }

    /**
     * Any deselection resets the select-all icon; if the count reaches 0, updateSelectionUi leaves
     * selection mode altogether.
     */
    private fun deselectVideo(videoModel: VideoModel) {
        for (video in lstVideos) {
            if (videoModel == video) {
                videoModel.isSelected = false
                break
            }
        }
        selectedVideos.remove(videoModel)
        selectedCount--
        setSelectAllIcon(false)
        updateSelectionUi(selectedCount)
        videoAdapter.notifyDataSetChanged()
    }

    private fun openVideo(videoUri: Uri) {
        val vidIntent = Intent(Intent.ACTION_VIEW)
        vidIntent.addCategory(Intent.CATEGORY_DEFAULT)
        vidIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        vidIntent.setDataAndType(videoUri, "video/*")
        vidIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With no app able to show the video, the exception is only logged and the user sees
        // nothing.
        try {
            startActivity(vidIntent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun showDeleteConfirmation() {
        showMultiPurposeDialog(
            this,
            R.drawable.ic_delete,
            getString(R.string.delete),
            getString(R.string.video_delete_confirmation_msg),
            {
                // Deletes each selected file and removes those models from lstVideos. The refresh
                // reset and exit from selection mode run even when nothing was selected.
                if (selectedVideos.isNotEmpty()) {
                    for (video in selectedVideos) FileUtils.deleteFile(video.videoPath)
                    lstVideos.removeAll(selectedVideos)
                }
                ActivityRefreshManager.reset()
                exitSelectionMode()
            },
            getString(R.string.delete)
        )
    }

    private fun toggleSelectAll() {
        // clearSelection goes through exitSelectionMode, so un-selecting all also leaves selection
        // mode.
        if (!allSelected) selectAll()
        else clearSelection()
    }

    private fun selectAll() {
        // Clears any partial selection first, so the list and the count end equal to lstVideos.
        // Example: with 2 of 5 selected, both are cleared, then 5 are added and the count is 5.
        if (selectedVideos.size > 0) {
            selectedVideos.clear()
            selectedCount = 0
        }
        for (video in lstVideos) {
            video.isSelected = true
            selectedVideos.add(video)
            selectedCount++
        }
        setSelectAllIcon(true)
        updateSelectionUi(selectedCount)
        videoAdapter.notifyDataSetChanged()
    }

    private fun shareSelectedVideos() {
        val videoUris = ArrayList<Uri>()
        for (videoModel in selectedVideos) {
            val videoUri = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                Uri.fromFile(File(videoModel.videoPath))
            else
                FileProvider.getUriForFile(
                    this, "com.jalsavan.screenrecording.provider",
                    File(videoModel.videoPath)
                )
            videoUris.add(videoUri)
        }
        AppUtils.shareMedia(this, null, videoUris, null)
        exitSelectionMode()
    }

    private fun updateSelectionUi(count: Int) {
        // A count of 0 ends selection mode. Otherwise select-all is shown only when there are at
        // least two videos.
        if (count == 0) exitSelectionMode()
        else if (lstVideos.size > 1) ivSelectAll.visibility = View.VISIBLE
    }

    private fun setSelectAllIcon(isSelected: Boolean) {
        if (isSelected) {
            ivSelectAll.setImageResource(R.drawable.ic_select)
            allSelected = true
        } else {
            ivSelectAll.setImageResource(R.drawable.ic_unselect)
            allSelected = false
        }
    }

    /**
     * Resets every piece of selection state at once: the mode flags, the count, the toolbar icons,
     * selectedVideos, each model's flags and the select-all icon. The delete paths rely on its
     * final notifyDataSetChanged to redraw the list.
     */
    private fun exitSelectionMode() {
        selectionMode = false
        normalMode = true
        selectedCount = 0
        ivDelete.visibility = View.GONE
        ivShare.visibility = View.GONE
        ivSelectAll.visibility = View.GONE
        selectedVideos.clear()
        for (video in lstVideos) {
            video.isSelected = false
            video.isInSelectionMode = false
        }
        setSelectAllIcon(false)
        videoAdapter.notifyDataSetChanged()
    }

    private fun clearSelection() {
        exitSelectionMode()
    }

    override fun onBackPressed() {
        // While selecting, back only leaves selection mode. In normal mode it finishes with the
        // window transition and then runs the default back handling.
        if (selectionMode) {
            exitSelectionMode()
            videoAdapter.notifyDataSetChanged()
        } else {
            WindowUtils.finishWithTransition(this)
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the scan scope so an unfinished load does not update views after the activity is
        // destroyed.
        coroutineScope.cancel()
    }
}

/*
 * Shows the trimmed .mp4 videos found in one folder as a list. Each video can be opened, shared,
 * edited, renamed, deleted or inspected on its own, and several can be shared or deleted at once.
 * onCreate runs init, which sets up the toolbar and drop-down entries and then calls
 * loadAllTrimmedVideos. That method scans the folder on an IO coroutine and hands the result to
 * the main thread, where lstVideos and a new adapter are set. Selection state lives in
 * selectionMode, selectionEnabled, selectedCount, allSelected and selectedVideos, plus the
 * isSelected and isInSelectionMode flags on each VideoModel. A long click enters selection mode,
 * later clicks toggle items, clearSelection resets everything, and changes to this state end in
 * notifyDataSetChanged so the rows redraw from the models.
 */
package com.jalsavan.screenrecording.activities

import app.adapters.VideoAdapter
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import app.billing.BillingBaseActivity
import com.common.module.view.CustomRecyclerView
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.datalayers.models.DropDownModel
import com.jalsavan.screenrecording.datalayers.models.VideoModel
import app.interfaces.CompletionCallback
import app.interfaces.DropDownSelectedValueListener
import app.listeners.TextInputListener
import listeners.VideoClickListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dialog.AdHelper
import app.dialog.WindowUtils
import app.dialog.AppConstants
import app.dialog.AppUtils
import app.dialog.showDialogForEditText
import app.dialog.showMultiPurposeDialog
import app.dialog.showVideoDetailsDialog
import app.dialog.FileUtils
import java.io.File

/**
 * Passes itself to VideoAdapter and to showDropDownPopup, and returns itself from
 * getCompletionCallback, so the click, menu and completion callbacks below all arrive in this
 * class.
 */
class ListOfTrimmedVideosActivity : BillingBaseActivity(),
    VideoClickListener,
    DropDownSelectedValueListener, CompletionCallback {
    /**
     * Set while a drop-down is showing and reset to null by its dismiss listener.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * True from a long click until clearSelection; while set, a click toggles selection instead of
     * opening the video, and back leaves the mode instead of the screen.
     */
    private var selectionMode = false
    /**
     * Lets only the first long click enter selection mode; later long clicks are ignored until
     * clearSelection sets this back to true.
     */
    private var selectionEnabled = true
    /**
     * Kept equal to selectedVideos.size by selectVideo, deselectVideo, selectAll and
     * clearSelection.
     */
    private var selectedCount = 0
    /**
     * Written only by updateSelectAllIcon, so it follows the icon; toggleSelectAll reads it to
     * choose between selectAll and unselectAll.
     */
    private var allSelected = false
    /**
     * Earliest time, in epoch milliseconds, at which a load may hide its loader; set afresh by
     * each call to loadAllTrimmedVideos.
     */
    private var deadline: Long? = null

    /**
     * Runs the folder scans and is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private val selectedVideos = ArrayList<VideoModel>()
    private val dropDownItems = ArrayList<DropDownModel>()

    /**
     * Replaced by a list of newly built models on every load, so isSelected and isInSelectionMode
     * start false again after a reload.
     */
    private lateinit var lstVideos: MutableList<VideoModel>
    private lateinit var videoAdapter: VideoAdapter

    /**
     * Switches the select-all icon between checked and unchecked and stores the same state in
     * allSelected.
     */
    private fun updateSelectAllIcon(allSelected: Boolean) {
        if (allSelected) findViewById<AppCompatImageView>(R.id.ivSelectAll).setImageResource(R.drawable.ic_select)
        else findViewById<AppCompatImageView>(R.id.ivSelectAll)
            .setImageResource(R.drawable.ic_unselect)
        this.allSelected = allSelected
    }

    /**
     * Leaves selection mode entirely: resets the three selection fields, hides the delete, share
     * and select-all buttons, clears both flags on every model and redraws. It runs after deletes,
     * shares and back presses, and when the selected count falls to zero.
     */
    private fun clearSelection() {
        selectionMode = false
        selectionEnabled = true
        selectedCount = 0
        findViewById<AppCompatImageView>(R.id.ivDelete).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.ivShare).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.ivSelectAll).visibility = View.GONE
        selectedVideos.clear()
        for (videoModel in lstVideos) {
            videoModel.isSelected = false
            videoModel.isInSelectionMode = false
        }
        updateSelectAllIcon(false)
        videoAdapter.notifyDataSetChanged()
    }


    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
        findViewById<AppCompatImageView>(R.id.ivDelete).setOnClickListener {

            showDeleteDialog()
        }
        findViewById<AppCompatImageView>(R.id.ivSelectAll)
            .setOnClickListener { toggleSelectAll() }
        findViewById<AppCompatImageView>(R.id.ivShare).setOnClickListener {
            shareSelectedVideos()
        }
    }

    /**
     * Builds the trimmed-video folder path. On API 30 and later it lies under the app's external
     * media path; otherwise the subfolder is appended to AppConstants.publicDirectoryPath with no
     * separator added. mkdir creates only the last folder and its result is ignored, so the path
     * is returned even when the folder could not be made, and loadTrimmedVideos then finds no
     * files.
     */
    fun getVideoDirectory(context: Activity): String {
        val videoDir =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) FileUtils.getExternalMediaPath(context) +
                File.separator + AppConstants.TRIM_VIDEOS_SUBDIR
            else AppConstants.publicDirectoryPath + AppConstants.TRIM_VIDEOS_SUBDIR
        val dir = File(videoDir)
        if (!dir.exists()) dir.mkdir()
        return dir.absolutePath
    }

    private fun unselectAll() {
        clearSelection()
    }

    /**
     * Returns this activity, so a completion arrives at onComplete below, which reapplies the
     * status bar padding.
     */
    override fun getCompletionCallback(): CompletionCallback = this

    override fun getLayoutId(): Int? {
        return R.layout.activity_list_of_trimmed_videos
    }

    private fun setUpStatusBarPadding() {
        WindowUtils.applyStatusBarPadding(this, findViewById<RelativeLayout>(R.id.rlContainer))
        WindowUtils.applyWindowFlags(this)
    }

    /**
     * Reads the folder once and keeps only names ending in lowercase .mp4, because the check is
     * case-sensitive. listFiles returns null for an unreadable path or one that is not a folder,
     * and that case yields an empty list. Called on the IO thread from loadAllTrimmedVideos.
     */
    private fun loadTrimmedVideos(): MutableList<VideoModel> {
        val list = mutableListOf<VideoModel>()
        val videoDir = getVideoDirectory(this)
        val dir = File(videoDir)
        if (dir.exists() && dir.listFiles() != null) {
            for (file in dir.listFiles()!!.iterator()) {
                if (file.name.endsWith(".mp4")) {
                    val formattedSize = FileUtils.formatFileSize(file.length())
                    // A file whose size cannot be formatted gets no model and is skipped; the two
                    // trailing booleans start false.
                    val vm = formattedSize?.let {
                        VideoModel(
                            file.absolutePath,
                            file.name,
                            file.lastModified(),
                            it,
                            false,
                            false
                        )
                    }
                    if (vm != null) list.add(vm)
                }
            }
        }
        // Sorts by VideoModel's own natural ordering.
        list.sort()
        return list
    }

    /**
     * The order here defines the indexes that onValueSelected switches on.
     */
    private fun setUpDropDownItems() {
        dropDownItems.add(
            (DropDownModel(
                R.drawable.ic_share,
                getString(R.string.share)
            ))
        )
        dropDownItems.add(DropDownModel(R.drawable.ic_edit, getString(R.string.edit)))
        dropDownItems.add(DropDownModel(R.drawable.ic_rename, getString(R.string.rename)))
        dropDownItems.add(DropDownModel(R.drawable.ic_delete, getString(R.string.delete)))
        dropDownItems.add(DropDownModel(R.drawable.ic_details, getString(R.string.details)))
    }

    /**
     * Starts a fresh load: it shows the loader and hides the empty view, scans the folder off the
     * main thread, then builds the adapter on the main thread. Called from init, from the
     * showAdThen callback and after a rename.
     */
    private fun loadAllTrimmedVideos() {
        findViewById<RelativeLayout>(R.id.rlLoader).visibility = View.VISIBLE
        findViewById<CustomRecyclerView>(R.id.rvVideos).visibility = View.VISIBLE
        findViewById<View>(R.id.emptyView).visibility = View.GONE
        // Example: if the scan returns after 400 ms, the main-thread block waits about 1250 ms
        // more; a scan slower than 1650 ms hides the loader at once.
        deadline = System.currentTimeMillis() + 1650
        scope.launch {
            // The scan runs on the IO thread. lstVideos is first assigned below and videoAdapter in
            // setUpAdapter, both on the main thread. Reading either before then throws
            // UninitializedPropertyAccessException.
            val videos = loadTrimmedVideos()
            withContext(Dispatchers.Main) {
                lstVideos = videos
                // keep the loader on screen at least until the deadline
                val now = System.currentTimeMillis()
                if (now < deadline!!) delay(deadline!! - System.currentTimeMillis())
                findViewById<RelativeLayout>(R.id.rlLoader).visibility = View.GONE
                findViewById<CustomRecyclerView>(R.id.rvVideos).visibility = View.VISIBLE
                // Builds a new adapter each time instead of updating the old one.
                setUpAdapter(lstVideos)
            }
        }
    }

    /**
     * Receives the new count after each selection change. Zero ends selection mode through
     * clearSelection; otherwise select-all is shown only when the list holds more than one video,
     * so with a single video only delete and share appear.
     */
    private fun updateSelectionUi(count: Int) {
        if (count == 0) clearSelection()
        else {
            if (lstVideos.size > 1)
                findViewById<AppCompatImageView>(R.id.ivSelectAll).visibility =
                    View.VISIBLE
        }
    }

    /**
     * After confirmation, deletes every selected file and removes those models from lstVideos by
     * equality. The interstitial and clearSelection run even when nothing was selected, and
     * clearSelection then redraws the adapter.
     */
    private fun showDeleteDialog() {
        showMultiPurposeDialog(
            this,
            R.drawable.ic_delete,
            getString(R.string.delete),
            getString(R.string.video_delete_confirmation_msg),
            {
                if (selectedVideos.isNotEmpty()) {
                    for (video in selectedVideos) {
                        FileUtils.deleteFile(video.videoPath)
                    }
                    lstVideos.removeAll(selectedVideos)
                }
                AdHelper.showInterstitial(this)
                clearSelection()
            },
            getString(R.string.delete)
        )
    }

    private fun toggleSelectAll() {
        if (!allSelected) selectAll()
        else unselectAll()
    }

    /**
     * Rebuilds the selection from scratch so no model is added twice. With 2 of 5 selected, the
     * list is emptied and the count set to 0, then all 5 are added and the count ends at 5.
     */
    private fun selectAll() {
        if (selectedVideos.size > 0) {
            selectedVideos.clear()
            selectedCount = selectedVideos.size
        }
        for (video in lstVideos) {
            video.isSelected = true
            selectedVideos.add(video)
            selectedCount++
        }
        updateSelectAllIcon(true)
        updateSelectionUi(selectedCount)
        videoAdapter.notifyDataSetChanged()
    }

    /**
     * Creates a VideoAdapter over the given list, passing this activity twice. The empty view is
     * shown when there are no videos, because loadAllTrimmedVideos hid it at the start.
     */
    private fun setUpAdapter(videos: List<VideoModel>) {
        videoAdapter = VideoAdapter(
            this,
            videos,
            this
        )
        findViewById<CustomRecyclerView>(R.id.rvVideos).apply {
            setAdapter(videoAdapter)
        }
        if (videos.isEmpty()) findViewById<View>(R.id.emptyView).visibility = View.VISIBLE
    }

    /**
     * Registers the empty view, its message and its image with the recycler view once at start-up.
     */
    private fun setUpEmptyView() {
        findViewById<CustomRecyclerView>(R.id.rvVideos).apply {
            setEmptyView(this@ListOfTrimmedVideosActivity.findViewById<View>(R.id.emptyView))
            setEmptyData(
                getString(R.string.empty_trim_video_list_msg),
                R.drawable.ic_empty_view, false
            )
        }
    }

    /**
     * Builds one URI per selected file, shares them together and then leaves selection mode. Up to
     * API 23 a plain file URI is used; later releases reject file URIs passed in intents, so
     * FileProvider is used instead. Its authority string must match the provider declared in the
     * manifest, and getUriForFile throws for paths that provider does not cover.
     */
    private fun shareSelectedVideos() {
        val uris = ArrayList<Uri>()
        for (videoVM in selectedVideos) {
            val fileUri: Uri
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                fileUri = Uri.fromFile(File(videoVM.videoPath))
            } else {
                fileUri = FileProvider.getUriForFile(
                    this, "com.jalsavan.screenrecording.provider",
                    File(videoVM.videoPath)
                )
            }
            uris.add(fileUri)
        }
        AppUtils.shareMedia(this, null, uris, null)
        clearSelection()
    }

    /**
     * Marks the clicked model selected, adds it and raises the count. When the count reaches the
     * list size, for example on the third of three videos, the select-all icon turns checked.
     */
    private fun selectVideo(video: VideoModel) {
        for (model in lstVideos) {
            if (video == model) {
                video.isSelected = true
                break
            }
        }
        // onItemClick calls this only for unselected videos, so each video is added at most once.
        selectedVideos.add(video)
        selectedCount++
        if (selectedCount == lstVideos.size) updateSelectAllIcon(true)
        updateSelectionUi(selectedCount)
        videoAdapter.notifyDataSetChanged()
    }

    /**
     * Reverses selectVideo, and any deselection unchecks the select-all icon. Removing the last
     * selected video drops the count to 0, so updateSelectionUi ends selection mode.
     */
    private fun deselectVideo(video: VideoModel) {
        for (model in lstVideos) {
            if (video == model) {
                video.isSelected = false
                break
            }
        }
        selectedVideos.remove(video)
        selectedCount--
        updateSelectAllIcon(false)
        updateSelectionUi(selectedCount)
        videoAdapter.notifyDataSetChanged()
    }

    private fun openVideo(uri: Uri) {
        val videoIntent = Intent(Intent.ACTION_VIEW)
        videoIntent.addCategory(Intent.CATEGORY_DEFAULT)
        videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        videoIntent.setDataAndType(uri, "video/*")
        videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(videoIntent)
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }


    /**
     * Runs the setup steps and the first load, then registers the showAdThen callback, which
     * starts another load whenever it runs.
     */
    private fun init() {
        setUpToolbar()
        setUpStatusBarPadding()
        setUpDropDownItems()
        setUpEmptyView()
        loadAllTrimmedVideos()
        setUpClickListeners()
        AdHelper.showAdThen(this) { loadAllTrimmedVideos() }
    }

    /**
     * Pads the toolbar by the status bar height and sets the starting icons; select-all starts
     * unchecked, matching the initial allSelected.
     */
    private fun setUpToolbar() {
        hideSystemUi()
        findViewById<Toolbar>(R.id.toolbar).setPadding(0, getStatusBarHeight(this), 0, 0)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.trim_video)
        findViewById<AppCompatImageView>(R.id.ivBack).setImageResource(R.drawable.ic_back)
        findViewById<AppCompatImageView>(R.id.ivBack).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivDelete).setImageResource(R.drawable.ic_delete)
        findViewById<AppCompatImageView>(R.id.ivSelectAll)
            .setImageResource(R.drawable.ic_unselect)

    }

    /**
     * Acts on the popup choice by its position in dropDownItems: 0 is share, 1 edit, 2 rename, 3
     * delete and 4 details.
     */
    override fun onValueSelected(subMenuIndex: Int, idx: Int, videoModel: VideoModel) {
        var intent: Intent
        when (subMenuIndex) {
            0 -> AppUtils.shareMedia(
                this,
                FileUtils.getFileUri(videoModel.videoPath, this),
                null,
                videoModel.videoName
            )

            1 -> {
                intent = Intent(Intent.ACTION_EDIT)
                intent.setDataAndType(FileUtils.getFileUri(videoModel.videoPath, this), "video/*")
                // Assigning flags replaces any earlier flags, leaving only the read grant for the
                // chosen editor.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivity(Intent.createChooser(intent, null))
            }

            2 -> {
                showDialogForEditText(
                    2,
                    getString(R.string.rename) + "/" + videoModel.videoName,
                    null,
                    object : TextInputListener {
                        // Rejects a name that matches an existing video, ignoring case, once .mp4
                        // is added; typing Clip when clip.mp4 exists is rejected, and so is the
                        // video's own current name. Otherwise it renames the file inside the video
                        // folder. On failure the dialog stays open with an error; on success the
                        // list is reloaded and the dialog closed.
                        override fun onTextInput(text: String, dialog: Dialog, editText: EditText) {
                            var isMatchFound = false
                            for (model in lstVideos) {
                                if (model.videoName
                                        .equals("${text}.mp4", ignoreCase = true)
                                ) {
                                    isMatchFound = true
                                    break
                                }
                            }
                            if (isMatchFound)
                                editText.error = getString(R.string.rename_error_msg)
                            else {
                                // Rebuilds the old path from the folder and videoName instead of
                                // reading videoPath.
                                val file =
                                    File(getVideoDirectory(this@ListOfTrimmedVideosActivity), videoModel.videoName)
                                val newFile = File(
                                    getVideoDirectory(this@ListOfTrimmedVideosActivity),
                                    "$text.mp4"
                                )
                                if (!file.renameTo(newFile)) {
                                    editText.error = getString(R.string.rename_failed_msg)
                                    return
                                }
                                loadAllTrimmedVideos()
                                dialog.dismiss()
                            }
                        }
                    }
                )
            }

            // Deletes only this video after confirmation; clearSelection also ends any selection
            // mode in progress and redraws.
            3 -> showMultiPurposeDialog(
                this,
                R.drawable.ic_delete,
                getString(R.string.delete),
                getString(R.string.video_delete_confirmation_msg),
                {
                    FileUtils.deleteFile(videoModel.videoPath)
                    lstVideos.remove(videoModel)
                    AdHelper.showInterstitial(this)
                    clearSelection()
                },
                getString(R.string.delete)
            )

            // Any exception while reading the details becomes a toast instead of propagating.
            4 -> {
                try {
                    showVideoDetailsDialog(this, videoModel.videoPath)
                } catch (e: Exception) {
                    showToast(getString(R.string.cant_find_details))
                }
            }
        }
    }

    /**
     * Scrolls the row into view on the next frame, then shows the drop-down anchored to the row's
     * menu icon, with this activity receiving the choice. On dismiss, the list's bottom padding is
     * set to mediumPadding and the popup reference is cleared.
     */
    override fun onMenuClick(position: Int, videoModel: VideoModel, ivMenu: AppCompatImageView) {
        findViewById<CustomRecyclerView>(R.id.rvVideos).post {
            findViewById<CustomRecyclerView>(R.id.rvVideos).scrollToPosition(
                position
            )
        }
        popupWindow = showDropDownPopup(ivMenu, position, videoModel, dropDownItems, this)
        popupWindow?.setOnDismissListener {
            findViewById<CustomRecyclerView>(R.id.rvVideos).setPadding(
                0,
                0,
                0,
                resources.getDimensionPixelSize(R.dimen.mediumPadding)
            )
            popupWindow = null
        }
    }

    /**
     * Enters selection mode only once: it selects the pressed video, shows delete and share, flags
     * every model as in selection mode and then blocks further long clicks.
     */
    override fun onItemLongClick(index: Int, videoModel: VideoModel) {
        if (selectionEnabled) {
            selectionMode = true
            selectVideo(videoModel)
            findViewById<AppCompatImageView>(R.id.ivDelete).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.ivShare).visibility = View.VISIBLE
            for (model in lstVideos) {
                model.isInSelectionMode = true
            }
            videoAdapter.notifyDataSetChanged()
            selectionEnabled = false
        }
    }

    /**
     * In selection mode a click toggles the video. Otherwise the click opens the video when
     * FileUtils returns a URI and does nothing when it returns null.
     */
    override fun onItemClick(index: Int, videoModel: VideoModel) {
        if (selectionMode) if (!videoModel.isSelected) selectVideo(videoModel) else deselectVideo(videoModel)
        else {
            val fileUri = FileUtils.getFileUri(videoModel.videoPath, this)
            if (fileUri != null) openVideo(fileUri)
        }
    }

    /**
     * The first back press only leaves selection mode and stays on the screen; outside selection
     * mode, back finishes with the transition.
     */
    override fun onBackPressed() {
        if (selectionMode) {
            clearSelection()
            videoAdapter.notifyDataSetChanged()
        } else {
            WindowUtils.finishWithTransition(this)
            super.onBackPressed()
        }
    }

    /**
     * Reapplies the status bar padding and window flags whenever onComplete is called.
     */
    override fun onComplete() {
        setUpStatusBarPadding()
    }

    /**
     * Cancels the scan coroutine. The delay in its main-thread block is cancellable, so a load
     * still waiting out its deadline stops before it touches the views.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}

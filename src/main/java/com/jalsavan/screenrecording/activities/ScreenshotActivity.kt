/*
 * Shows the screenshot image files found in a storage folder as a list, opens one in an external
 * viewer on tap, and lets a long press start a selection mode for sharing or deleting several at
 * once. Files are read on an IO coroutine, then the main thread waits until at least 1650 ms after
 * the load began before hiding the loading view and building a new adapter. Selection state lives
 * in the models' isSelected flags, selectedScreenshots, selectedCount and the selectionMode,
 * canSelect and allSelected flags. resetSelection clears all of these together and hides the
 * action icons. screenshotList and screenshotAdapter are lateinit and are first set when a load
 * finishes, so the selection actions assume a load has completed.
 */
package com.jalsavan.screenrecording.activities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import app.adapters.ScreenshotAdapter
import app.billing.BillingBaseActivity
import app.dialog.AdHelper
import app.dialog.AppConstants
import app.dialog.AppUtils
import app.dialog.showMultiPurposeDialog
import app.dialog.FileUtils
import com.common.module.view.CustomRecyclerView
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.datalayers.models.ScreenshotModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import app.interfaces.CompletionCallback
import listeners.ScreenshotClickListener

class ScreenshotActivity : BillingBaseActivity(), ScreenshotClickListener, CompletionCallback {
    /**
     * Hands this activity to the base class as its completion callback, so that base class can
     * call onComplete.
     */
    override fun getCompletionCallback(): CompletionCallback = this

    private var selectionMode: Boolean = false
    private var selectedCount = 0
    private lateinit var screenshotList: MutableList<ScreenshotModel>
    private lateinit var screenshotAdapter: ScreenshotAdapter
    private var allSelected: Boolean = false
    /**
     * Runs on the IO dispatcher and is cancelled in onDestroy, so a load still pending then never
     * reaches the main-thread block that touches the views.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Earliest time at which the loading view may be hidden; set at the start of each load.
     */
    private var loadDeadline: Long? = null
    private val selectedScreenshots = mutableListOf<ScreenshotModel>()
    /**
     * Starts true and is set false by the first long press, so later long presses do nothing until
     * resetSelection sets it true again.
     */
    private var canSelect = true

    override fun getLayoutId() = R.layout.activity_screenshot

    /**
     * In selection mode a tap toggles the item; otherwise it opens the file, and nothing happens
     * if FileUtils returns no Uri for the path.
     */
    override fun onItemClick(position: Int, item: ScreenshotModel) {
        if (selectionMode) {
            if (!item.isSelected) {
                selectScreenshot(item)
            } else {
                deselectScreenshot(item)
            }
        } else {
            val uri = FileUtils.getFileUri(item.screenshotPath, this) ?: return
            openScreenshot(uri)
        }
    }

    /**
     * Enters selection mode, selects the pressed item and shows the delete and share icons.
     */
    override fun onItemLongClick(position: Int, item: ScreenshotModel) {
        if (canSelect) {
            selectionMode = true
            selectScreenshot(item)
            findViewById<AppCompatImageView>(R.id.delete).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.share).visibility = View.VISIBLE
            screenshotAdapter.notifyDataSetChanged()
            canSelect = false
        }
    }

    /**
     * While selecting, Back only leaves selection mode; otherwise an interstitial is requested
     * before the normal Back handling.
     */
    override fun onBackPressed() {
        if (selectionMode) {
            resetSelection()
            screenshotAdapter.notifyDataSetChanged()
        } else {
            AdHelper.showInterstitial(this)
            super.onBackPressed()
        }
    }

    private fun init() {
        setUpToolbar()
        setUpAds()
        setUpEmptyView()
        loadScreenshots()
        setClickListeners()

        // Starts a second load after the ad helper's callback runs; each load builds a fresh
        // adapter.
        AdHelper.showAdThen(this) {
            loadScreenshots()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun setUpToolbar() {
        hideSystemUi()
        findViewById<Toolbar>(R.id.toolbar).setPadding(0, getStatusBarHeight(this), 0, 0)

        findViewById<AppCompatTextView>(R.id.title).text = getString(R.string.screenshots)
        findViewById<AppCompatImageView>(R.id.back).setImageResource(R.drawable.ic_back)
        findViewById<AppCompatImageView>(R.id.back).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.delete).setImageResource(R.drawable.ic_delete)
        findViewById<AppCompatImageView>(R.id.selectAll).setImageResource(R.drawable.ic_unselect)
    }

    private fun loadScreenshots() {
        findViewById<RelativeLayout>(R.id.loading).visibility = View.VISIBLE
        findViewById<CustomRecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        findViewById<View>(R.id.emptyView).visibility = View.GONE
        // Example: if the files load in 400 ms, the main-thread block then delays about 1250 ms,
        // so the loading view stays up for at least 1650 ms.
        loadDeadline = System.currentTimeMillis() + 1650

        coroutineScope.launch {
            // Load screenshot files from storage
            val screenshots = loadScreenshotsFromStorage()

            // Update UI on the main thread
            withContext(Dispatchers.Main) {
                // The list is assigned on the main thread, where the selection methods also read
                // it.
                screenshotList = screenshots
                val now = System.currentTimeMillis()
                if (now < loadDeadline!!) {
                    delay(loadDeadline!! - System.currentTimeMillis())
                }

                findViewById<RelativeLayout>(R.id.loading).visibility = View.GONE
                findViewById<CustomRecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                bindScreenshots(screenshotList)
            }
        }
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener { onBackPressed() }
        findViewById<AppCompatImageView>(R.id.delete).setOnClickListener { showDeleteConfirmation() }
        findViewById<AppCompatImageView>(R.id.selectAll).setOnClickListener { toggleSelectAll() }
        findViewById<AppCompatImageView>(R.id.share).setOnClickListener { shareSelectedScreenshots() }
    }

    /**
     * Android 6.0 and below get plain file Uris; later versions get content Uris from the
     * FileProvider with this authority. Selection is cleared once the share call returns.
     */
    private fun shareSelectedScreenshots() {
        val uris = ArrayList<Uri>()
        selectedScreenshots.forEach { screenshot ->
            val uri = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) Uri.fromFile(File(screenshot.screenshotPath))
            else FileProvider.getUriForFile(this, "com.jalsavan.screenrecording.provider", File(screenshot.screenshotPath))
            uris.add(uri)
        }
        AppUtils.shareMedia(this, null, uris, null)

        resetSelection()
    }

    private fun toggleSelectAll() {
        if (!allSelected) {
            selectAll()
        } else {
            deselectAll()
        }
    }

    /**
     * Rebuilds the selection from scratch, so selectedCount ends equal to the list size; for
     * example, 5 screenshots give a count of 5.
     */
    private fun selectAll() {
        if (selectedScreenshots.isNotEmpty()) {
            selectedScreenshots.clear()
            selectedCount = 0
        }
        screenshotList.forEach { screenshot ->
            screenshot.isSelected = true
            selectedScreenshots.add(screenshot)
            selectedCount += 1
        }
        updateSelectAllIcon(true)
        // A count of zero here, from an empty list, resets the selection instead of showing the
        // icon.
        updateActionVisibility(selectedCount)
        screenshotAdapter.notifyDataSetChanged()
    }

    private fun deselectAll() {
        resetSelection()
    }

    /**
     * Also stores the state in allSelected, which toggleSelectAll reads to choose the next action.
     */
    private fun updateSelectAllIcon(selected: Boolean) {
        if (selected) {
            findViewById<AppCompatImageView>(R.id.selectAll).setImageResource(R.drawable.ic_select)
        } else {
            findViewById<AppCompatImageView>(R.id.selectAll).setImageResource(R.drawable.ic_unselect)
        }
        allSelected = selected
    }

    /**
     * On Android 11 and later the folder comes from FileUtils; before that it is the public
     * directory path plus the screenshots subfolder. Every entry listed becomes an unselected
     * model. A missing folder, or one that cannot be listed, gives an empty list.
     */
    private fun loadScreenshotsFromStorage(): MutableList<ScreenshotModel> {
        val screenshots = mutableListOf<ScreenshotModel>()
        val dir: File
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val directory = FileUtils.getScreenshotDirectory(this)
            dir = File(directory)
        } else {
            dir = File(AppConstants.publicDirectoryPath + AppConstants.SCREENSHOTS_SUBDIR)
        }

        if (dir.exists() && dir.listFiles() != null) {
            for (file in dir.listFiles()!!) {
                val path = file.absolutePath
                screenshots.add(ScreenshotModel(path, false))
            }
        }

        // Reverses the order returned by listFiles.
        screenshots.reverse()

        return screenshots
    }

    /**
     * Replaces the adapter on every load. The empty view is only made visible here;
     * loadScreenshots hides it first.
     */
    private fun bindScreenshots(screenshots: List<ScreenshotModel>) {
        screenshotAdapter = ScreenshotAdapter(this, screenshots, this)
        findViewById<CustomRecyclerView>(R.id.recyclerView).setAdapter(screenshotAdapter)

        if (screenshots.isEmpty()) {
            findViewById<View>(R.id.emptyView).visibility = View.VISIBLE
        }
    }

    private fun showDeleteConfirmation() {
        showMultiPurposeDialog(
            context = this,
            ivTitleRes = R.drawable.ic_delete,
            title = getString(R.string.delete),
            message = getString(R.string.screenshot_delete_confirmation_msg),
            onClickListener = { deleteSelectedScreenshots() },
            buttonText = getString(R.string.delete)
        )
    }

    /**
     * Deletes each selected file through FileUtils and drops the same models from screenshotList.
     * The interstitial and the reset still run when nothing was selected.
     */
    private fun deleteSelectedScreenshots() {
        if (selectedScreenshots.isNotEmpty()) {
            selectedScreenshots.forEach { screenshot ->
                FileUtils.deleteFile(screenshot.screenshotPath)
            }
            screenshotList.removeAll(selectedScreenshots)
        }
        AdHelper.showInterstitial(this)
        resetSelection()
    }

    /**
     * Marks the item selected, adds it to the selection, and switches the select-all icon to
     * selected once the count reaches the list size.
     */
    private fun selectScreenshot(item: ScreenshotModel) {
        screenshotList.forEach {
            if (item == it) {
                item.isSelected = true
                return@forEach
            }
        }
        selectedScreenshots.add(item)
        selectedCount += 1
        if (selectedCount == screenshotList.size) {
            updateSelectAllIcon(true)
        }
        updateActionVisibility(selectedCount)
        screenshotAdapter.notifyDataSetChanged()
    }

    /**
     * One item is now unselected, so the select-all icon always returns to the unselected state.
     */
    private fun deselectScreenshot(item: ScreenshotModel) {
        screenshotList.forEach {
            if (item == it) {
                item.isSelected = false
                return@forEach
            }
        }
        selectedScreenshots.remove(item)
        selectedCount -= 1
        updateSelectAllIcon(false)
        updateActionVisibility(selectedCount)
        screenshotAdapter.notifyDataSetChanged()
    }

    /**
     * A count of zero ends selection mode completely. Otherwise the select-all icon is shown only
     * when the list holds more than one screenshot.
     */
    private fun updateActionVisibility(count: Int) {
        if (count == 0) {
            resetSelection()
        } else {
            if (screenshotList.size > 1) {
                findViewById<AppCompatImageView>(R.id.selectAll).visibility = View.VISIBLE
            }
        }
    }

    private fun setUpEmptyView() {
        findViewById<CustomRecyclerView>(R.id.recyclerView).setEmptyView(findViewById(R.id.emptyView))
        findViewById<CustomRecyclerView>(R.id.recyclerView).setEmptyData(getString(R.string.empty_screenshot_list_msg), R.drawable.ic_empty_view, false)
    }

    private fun setUpAds() {
        AdHelper.loadBanner(this, findViewById(R.id.adContainer))
        AdHelper.loadInterstitial(this)
    }

    /**
     * Grants the viewer read access to the Uri. If starting the activity throws, for example
     * because no app handles image types, the exception is dropped and nothing opens.
     */
    private fun openScreenshot(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "image/*")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (_: Exception) {
        }
    }

    /**
     * Reloads the banner and interstitial when the base class reports completion.
     */
    override fun onComplete() {
        setUpAds()
    }

    /**
     * Clears every piece of selection state together and redraws the list, so it needs both
     * screenshotList and screenshotAdapter to be set already.
     */
    private fun resetSelection() {
        selectionMode = false
        canSelect = true
        selectedCount = 0
        findViewById<AppCompatImageView>(R.id.delete).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.share).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.selectAll).visibility = View.GONE
        selectedScreenshots.clear()
        screenshotList.forEach { it.isSelected = false }
        updateSelectAllIcon(false)
        screenshotAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineScope.cancel()
    }

}

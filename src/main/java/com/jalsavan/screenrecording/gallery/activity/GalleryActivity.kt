/*
 * Lets the user browse device images by album and pick one photo to send to a cropping screen,
 * whose returned path is passed back to the caller. onCreate reads the launch extras and starts
 * AlbumLoadTask on a background thread. When it finishes, setupFolderView builds the folder list
 * and then calls setupAllPhotosView, which selects folder 0; selectFolder starts a ThumbnailLoader
 * whose callback replaces lstAllPhoto and reconciles it with the selection lists. setupFolderView
 * must set layoutManager before selectFolder runs, because selectFolder dereferences it with !!.
 */
package com.jalsavan.screenrecording.gallery.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.common.module.view.CustomRecyclerView
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.activities.CropImageActivity
import app.billing.BillingBaseActivity
import app.interfaces.CompletionCallback
import java.io.File
import java.util.Collections
import java.util.Locale
import photos.AllPhotosListener
import selection.SelectedListener
import adapter.AllPhotosAdapter
import adapter.FolderAdapter
import adapter.SelectedAdapter
import model.ImageModel
import loader.AlbumDataLoader
import loader.ThumbnailLoader

class GalleryActivity : BillingBaseActivity(), AllPhotosListener, SelectedListener,
    View.OnClickListener {
    /**
     * Kept so that each new album load can cancel the one still running.
     */
    private var albumLoadTask: AlbumLoadTask? = null
    private var albumDataLoader: AlbumDataLoader? = null
    /**
     * Replaced on every folder switch; the previous loader is cancelled first.
     */
    private var thumbnailLoader: ThumbnailLoader? = null
    /**
     * Passed, together with its negation, to both loaders and to the synthetic All album.
     */
    var isMultiSelect = false
        private set
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Decremented on each removal, and its value before the decrement becomes the removed item's
     * order.
     */
    private var selectedCount = 0
    private var allPhotosAdapter: AllPhotosAdapter? = null
    private var selectedAdapter: SelectedAdapter? = null
    var folderAdapter: FolderAdapter? = null
        private set
    private var mediaType = 0
    private var singleSelection: Boolean = false

    /**
     * A var because the thumbnail callback swaps in a whole new list, so the grid adapter is
     * refreshed through setItems rather than by mutating the old list.
     */
    private var lstAllPhoto: ArrayList<ImageModel> = ArrayList()
    /**
     * Once albums load, index 0 is the synthetic All entry; every position given to selectFolder
     * indexes this list.
     */
    private val lstFolder: ArrayList<ImageModel> = ArrayList()
    /**
     * Parallel to selectedItems by index: removeSelectedAt drops the same position from both.
     * Duplicate paths are counted with Collections.frequency.
     */
    private val selectedPaths: ArrayList<String> = ArrayList()
    private val selectedItems: ArrayList<ImageModel> = ArrayList()
    private var videoFormat: String = ""
    /**
     * These defaults apply when the extra is absent; readIntentExtras only overwrites a field when
     * the key is present.
     */
    private var minSize: Int = 1
    private var limitCount: Int = 30

    override fun getCompletionCallback(): CompletionCallback? = null

    override fun getLayoutId(): Int? {
        return R.layout.activity_gallery
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * albumDataLoader must exist before loadData, because the background task dereferences it with
     * !!. The extras are read before any loading starts.
     */
    private fun init() {
        findViewById<LinearLayout>(R.id.llFolderList)?.visibility = View.GONE
        findViewById<CustomRecyclerView>(R.id.rvAllPhotos)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivCloseFolders)?.visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.ivBackArrow)?.visibility = View.VISIBLE
        setupClickListeners()
        setupBottomButtons()
        albumDataLoader = AlbumDataLoader(this)

        readIntentExtras()
        loadData()
    }

    @SuppressLint("StaticFieldLeak")
    private fun loadData() {
        startLoadingAlbums()
        setupSelectedView()
    }

    // Loads the album list in the background and shows it once done
    @SuppressLint("StaticFieldLeak")
    inner class AlbumLoadTask() :
        AsyncTask<Void?, Void?, Void?>() {

        /**
         * Runs off the main thread and rebuilds the lstFolder list that the UI also reads. If no
         * albums are found, lstFolder stays empty and no All entry is added, so the folder list
         * falls back to its empty view.
         */
        override fun doInBackground(vararg voids: Void?): Void? {
            lstFolder.clear()
            val albums = albumDataLoader!!.loadAlbums(!isMultiSelect, isMultiSelect, albumDataLoader!!)
            if (!albums.isEmpty()) {
                // Case-insensitive order in the default locale, e.g. "beach" sorts before
                // "Camera".
                albums.sortWith(
                    Comparator { first: ImageModel, second: ImageModel ->
                        first.albumName.lowercase(Locale.getDefault()).compareTo(second.albumName.lowercase(Locale.getDefault()))
                    })
                // The All entry is inserted ahead of the sorted albums and marked selected, so
                // index 0 means all photos whenever the list is non-empty.
                val firstAlbum = ImageModel(
                    getString(R.string.all),
                    -1,
                    getString(R.string.all),
                    isMultiSelect,
                    !isMultiSelect,
                    File(""),
                    0
                )

                firstAlbum.isSelected = true

                lstFolder.add(firstAlbum)
                lstFolder.addAll(albums)
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // Skips touching views when the activity is already finishing.
            if (!isFinishing) {
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                setupFolderView()
            }
        }
    }

    private fun startLoadingAlbums() {
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        // Cancels any earlier load before replacing it. The thread-pool executor runs the task in
        // parallel instead of on AsyncTask's default serial executor.
        albumLoadTask?.cancel(true)
        albumLoadTask = null
        albumLoadTask = AlbumLoadTask().also {
            it.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Tapping the folder name or the arrow opens the folder panel and hides the back arrow. The
     * arrow's rotation marks the state: 0 degrees means open, 180 means closed.
     */
    private fun setupClickListeners() {
        findViewById<AppCompatTextView>(R.id.tvFolderName)?.setOnClickListener {
            findViewById<LinearLayout>(R.id.llFolderList)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.ivCloseFolders)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.ivBackArrow)?.visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(R.id.ivFolderArrow)?.rotation = 0f
        }
        findViewById<AppCompatImageView>(R.id.ivFolderArrow)?.setOnClickListener {
            findViewById<LinearLayout>(R.id.llFolderList)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.ivCloseFolders)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.ivBackArrow)?.visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(R.id.ivFolderArrow)?.rotation = 0f
        }
        findViewById<AppCompatImageView>(R.id.ivCloseFolders)?.setOnClickListener {
            findViewById<LinearLayout>(R.id.llFolderList)?.visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.ivCloseFolders)?.visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.ivBackArrow)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.ivFolderArrow)?.rotation = 180f
        }
    }

    private fun setupBottomButtons() {
        findViewById<AppCompatImageView>(R.id.ivBackArrow)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvClearSelection)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBackArrow -> onBackPressed()
            R.id.tvClearSelection -> clearSelection()
        }
    }

    /**
     * Resets the count and isSelected flag only on the photos currently shown. Photos from other
     * folders are reconciled later by updateSelectedStates against the now-empty selectedPaths.
     */
    private fun clearSelection() {
        selectedItems.clear()
        selectedPaths.clear()
        selectedAdapter?.notifyDataSetChanged()

        lstAllPhoto.forEach { item ->
            item.count = 0
            item.isSelected = false
        }

        allPhotosAdapter?.setItems(lstAllPhoto)
        findViewById<LinearLayout>(R.id.llSelectedPhotos)?.visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvSelectedCount)?.visibility = View.GONE
        selectedCount = 0
    }

    override fun onItemUnused(position: Int) {
    }

    /**
     * Out-of-range positions are ignored. Worked example: with selectedCount 3, the removed item
     * gets order 3 and selectedCount becomes 2. The path is removed by index before the item is
     * removed by value, and the grid is then re-synced.
     */
    override fun removeSelectedAt(pos: Int) {
        if (selectedItems.size > pos) {
            selectedItems[pos].order = selectedCount--
            selectedItems[pos].count = selectedItems[pos].count - 1
            selectedPaths.removeAt(pos)
            selectedItems.remove(selectedItems[pos])

            selectedAdapter?.setItems(selectedItems)
            updateSelectedStates()
            // When the last item is removed, the count label and the selection bar are hidden
            // instead of retitled.
            if (!selectedItems.isEmpty()) {
                updateSelectedTitle()
            } else {
                findViewById<AppCompatTextView>(R.id.tvSelectedCount)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.llSelectedPhotos)?.visibility = View.GONE
            }
        }
    }

    /**
     * The crop result comes back through cropLauncher.
     */
    override fun openCropper(index: Int, pos: Int) {
        val intent = Intent(this, CropImageActivity::class.java)
        // index points into lstAllPhoto. The photo's file path is what gets sent.
        intent.putExtra("imagePath", lstAllPhoto[index].path)
        cropLauncher.launch(intent)
    }

    override fun onFolderItemSelected(position: Int, folderId: Int) {
        // The folderId is used as the index into lstFolder.
        selectFolder(folderId)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    private fun readIntentExtras() {
        // If the key is present but holds the wrong type, the getIntExtra fallbacks (9, 2) take
        // effect instead of the field defaults.
        mediaType = intent.getIntExtra("Type", 3)
        if (intent.hasExtra("issingleseletion")) {
            singleSelection = intent.getBooleanExtra("issingleseletion", false)
        }
        if (intent.hasExtra("limitCount")) {
            limitCount = intent.getIntExtra("limitCount", 9)
        }
        if (intent.hasExtra("minSize")) {
            minSize = intent.getIntExtra("minSize", 2)
        }
        if (intent.hasExtra("videoFormat")) {
            videoFormat = intent.getStringExtra("videoFormat").toString()
        }
    }

    /**
     * Everything runs inside a try block, so any exception, such as a null layoutManager or a bad
     * index, is printed and the remaining steps are skipped. Scroll example: with visible range
     * 2..6 the middle is 4. For position 1, centerPos is 1-4+2 = -1, so the list scrolls to 0. For
     * position 8, centerPos is 8-4+6 = 10; with 9 folders it is clamped to 8.
     */
    private fun selectFolder(position: Int) {
        try {
            val firstVisible = layoutManager!!.findFirstVisibleItemPosition()
            val lastVisible = layoutManager!!.findLastVisibleItemPosition()
            // Scroll so that the chosen folder moves toward the middle of the list
            var centerPos = position - (firstVisible + lastVisible) / 2
            if (centerPos < 0) {
                centerPos += firstVisible
                if (centerPos >= 0) {
                    findViewById<CustomRecyclerView>(R.id.rvFolders)?.smoothScrollToPosition(centerPos)
                } else {
                    findViewById<CustomRecyclerView>(R.id.rvFolders)?.smoothScrollToPosition(0)
                }
            } else {
                centerPos += lastVisible
                if (centerPos < lstFolder.size) {
                    findViewById<CustomRecyclerView>(R.id.rvFolders)?.smoothScrollToPosition(centerPos)
                } else {
                    findViewById<CustomRecyclerView>(R.id.rvFolders)?.smoothScrollToPosition(
                        lstFolder.size - 1
                    )
                }
            }
            for (item in lstFolder) {
                item.isSelected = false
            }
            lstFolder[position].isSelected = true
            folderAdapter?.notifyDataSetChanged()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            // The All entry scans from the external storage root. Any other album loads from the
            // parent directory of its file.
            if (position == 0) {
                loadThumbnails(true, Environment.getExternalStorageDirectory().path)
            } else {
                loadThumbnails(false, lstFolder[position].file.parent)
            }
            findViewById<AppCompatTextView>(R.id.tvFolderName).text = lstFolder[position].displayName
            findViewById<AppCompatImageView>(R.id.ivCloseFolders)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.llFolderList)?.visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.ivBackArrow)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.ivFolderArrow)?.rotation = 180f
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The adapter wraps the still-empty lstAllPhoto; selectFolder(0) then triggers the first
     * thumbnail load.
     */
    private fun setupAllPhotosView() {
        findViewById<CustomRecyclerView>(R.id.rvAllPhotos)?.visibility = View.VISIBLE
        allPhotosAdapter = AllPhotosAdapter(lstAllPhoto, this, this)
        findViewById<CustomRecyclerView>(R.id.rvAllPhotos)?.adapter = allPhotosAdapter
        selectFolder(0)
    }

    private fun setupFolderView() {
        // Sums itemCount over every entry in lstFolder, including the All entry, and passes the
        // total to FolderAdapter.
        var maxCount = 0
        for (item in lstFolder) {
            maxCount = maxCount + item.itemCount
        }
        folderAdapter = FolderAdapter(lstFolder, this, this, maxCount)
        findViewById<CustomRecyclerView>(R.id.rvFolders)?.setEmptyView(findViewById<View>(R.id.llEmptyViewMain))
        findViewById<CustomRecyclerView>(R.id.rvFolders)
            ?.setEmptyData(getString(R.string.no_images_added), false)
        findViewById<CustomRecyclerView>(R.id.rvFolders)?.adapter = folderAdapter
        // Assigned before setupAllPhotosView, because selectFolder needs it.
        layoutManager =
            findViewById<CustomRecyclerView>(R.id.rvFolders)?.layoutManager as LinearLayoutManager?
        setupAllPhotosView()
    }

    private fun setupSelectedView() {
        selectedAdapter = SelectedAdapter(
            this, selectedItems, this, this
        )
        findViewById<CustomRecyclerView>(R.id.rvSelectedPhotos)?.adapter = selectedAdapter
    }

    /**
     * For each photo whose path is in selectedPaths, the grid entry is replaced by the matching
     * selectedItems instance, so the grid and the selection bar share one object. That instance's
     * count is set to how often the path occurs, e.g. [a, b, a] gives a a count of 2. Photos
     * without a selected path are unmarked.
     */
    private fun updateSelectedStates() {
        if (lstAllPhoto.isNotEmpty()) {
            val n = lstAllPhoto.size
            for (i in 0 until n) {
                val imageModel = lstAllPhoto[i]
                if (imageModel.count == 0) {
                    imageModel.isSelected = false
                }
                if (selectedPaths.contains(imageModel.path)) {
                    for (selectedItem in selectedItems) {
                        if (imageModel.path == selectedItem.path) {
                            selectedItem.count =
                                Collections.frequency(selectedPaths, imageModel.path)
                            lstAllPhoto[i] = selectedItem
                        }
                    }
                } else {
                    imageModel.isSelected = false
                }
            }
            allPhotosAdapter?.setItems(lstAllPhoto)
        }
    }

    private fun updateSelectedTitle() {
        // A single item uses the plain singular string; otherwise the count fills the format, e.g.
        // 4 selected items.
        if (selectedItems.size == 1) {
            findViewById<AppCompatTextView>(R.id.tvSelectedCount)?.text = getString(R.string.photo)
        } else {
            findViewById<AppCompatTextView>(R.id.tvSelectedCount)?.text =
                String.format(getString(R.string.photos), selectedItems.size)
        }
    }

    /**
     * Registered as a field initializer, so it is in place before the activity starts, which
     * registerForActivityResult requires. On RESULT_OK the cropped image path is forwarded to the
     * caller and the gallery closes; any other result leaves the gallery open.
     */
    private val cropLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                val returnIntent = Intent()
                returnIntent.putExtra("imagePath", result.data?.getStringExtra("imagePath"))
                setResult(RESULT_OK, returnIntent)
                finish()
            }
        }

    private fun loadThumbnails(isAll: Boolean, folderPath: String) {
        // The previous loader is cancelled before a new one replaces it.
        thumbnailLoader?.cancel()
        thumbnailLoader = null
        thumbnailLoader = ThumbnailLoader(
            this, folderPath,
            !isMultiSelect,
            isMultiSelect,
            isAll,
            false
        ) { thumbnailItems: ArrayList<ImageModel> ->
            if (isAll && lstFolder.isNotEmpty()) {
                // When showing all photos, the first loaded image becomes the All entry's cover.
                lstFolder[0].coverFile = File(thumbnailItems[0].path)
                if (folderAdapter != null) {
                    folderAdapter?.notifyDataSetChanged()
                }
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            // Replaces the list first, so that updateSelectedStates reconciles the newly loaded
            // items.
            lstAllPhoto = thumbnailItems
            updateSelectedStates()
            if (!selectedItems.isEmpty()) {
                // Reopens the selection bar when items picked in another folder are still
                // selected.
                findViewById<LinearLayout>(R.id.llSelectedPhotos)?.visibility = View.VISIBLE
            }
            allPhotosAdapter?.setItems(lstAllPhoto)
            // Jumps to the top so a folder switch never keeps the previous folder's scroll offset.
            findViewById<CustomRecyclerView>(R.id.rvAllPhotos)?.scrollToPosition(0)
        }
        thumbnailLoader!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}

/*
 * Shared helpers for the list-screen tests. They set up storage, write sample files, wait out
 * loaders, and reach rows, row menus and confirm dialogs.
 */
package com.jalsavan.screenrecording.activities

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.jalsavan.screenrecording.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/**
 * Robolectric has no external storage volume until one is added (a device always has one); it starts empty.
 * FileProvider caches its roots statically, and each test has its own storage folders: the cache is emptied.
 */
internal fun addStorage() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // Anything a previous test left in the volume is deleted.
    ShadowEnvironment.addExternalDir("sdcard").listFiles()?.forEach { it.deleteRecursively() }
}

/** Lets a list screen's IO load finish and its loader's minimum time run out. */
internal fun Activity.settle(loaderId: Int) {
    var tries = 0
    // Each idle call sleeps 20 ms of real time and advances the looper 500 ms. So at most 300
    // tries wait about 6 s of real time and 150 s of looper time.
    while (tries++ < 300 && findViewById<View>(loaderId).visibility != View.GONE) idle()
    // Four more rounds, 2 s of looper time, cover the loader's minimum display time after it
    // hides.
    repeat(4) { idle() }
}

private fun idle() {
    // idleFor only moves the looper clock. The real sleep gives background IO threads actual time
    // to post their results.
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
}

/**
 * Each file gets 64 zero bytes. The directory must already exist.
 */
internal fun makeFiles(dir: String, vararg names: String) = names.map { File(dir, it).apply { writeBytes(ByteArray(64)) } }

/**
 * The !! fails if the row at that position is not laid out.
 */
internal fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

/** Opens a row's ⋮ menu and gives its item-th entry. */
internal fun RecyclerView.menuItem(position: Int, item: Int): View {
    row(position).findViewById<View>(R.id.ivMenu).performClick()
    val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
    // getView builds a new item view rather than the one on screen. A click on it works only
    // through listeners the adapter attaches in getView.
    return list.adapter.getView(item, null, list).findViewById(R.id.llDropItem)
}

/** Opens a row's ⋮ menu and taps its item-th entry. */
internal fun RecyclerView.pickMenu(position: Int, item: Int) = menuItem(position, item).performClick()

internal fun confirmLatestDialog() {
    ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOkay).performClick()
}

/*
 * Keeps an optional empty view in step with the adapter's item count through an
 * AdapterDataObserver, which setAdapter moves from the old adapter to the new one. setAdapter and
 * setEmptyView both check at once, so either may be called first. setEmptyData fills the empty
 * view's image and message and can show it before any adapter exists.
 */
package com.common.module.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalsavan.screenrecording.R

/**
 * A RecyclerView with an empty view (a layout_empty_view include): once an adapter is set, the
 * empty view shows while the adapter has no items and hides when items appear.
 */
class CustomRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private var emptyView: View? = null

    private val emptyObserver = object : AdapterDataObserver() {
        // Only full changes, inserts and removals are watched. Range updates and moves never
        // change the item count.
        override fun onChanged() = checkIfEmpty()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = checkIfEmpty()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = checkIfEmpty()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // The observer leaves the old adapter before super.setAdapter runs. Doing it afterwards
        // would have getAdapter return the new adapter, and the old one could still toggle this
        // empty view.
        getAdapter()?.unregisterAdapterDataObserver(emptyObserver)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(emptyObserver)
        checkIfEmpty()
    }

    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
        checkIfEmpty()
    }

    /** [showNow] shows the empty view at once, before any adapter reports its items. */
    fun setEmptyData(message: String, drawableRes: Int, showNow: Boolean) {
        emptyView?.findViewById<ImageView>(R.id.ivEmptyImage)?.setImageResource(drawableRes)
        setEmptyData(message, showNow)
    }

    fun setEmptyData(message: String, showNow: Boolean) {
        emptyView?.findViewById<TextView>(R.id.tvEmptyMessage)?.text = message
        // When showNow is false the visibility is left as it is rather than hidden.
        if (showNow) emptyView?.visibility = View.VISIBLE
    }

    private fun checkIfEmpty() {
        // With no adapter the empty view keeps its current visibility. This is what keeps a view
        // shown by setEmptyData with showNow in place.
        val adapter = adapter ?: return
        emptyView?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }
}

package com.common.module.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalsavan.screenrecording.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomRecyclerViewTest {

    @Test
    fun emptyViewShowsMessageWhileAdapterIsEmptyAndHidesWhenItemsAppear() {
        val context = RuntimeEnvironment.getApplication()
        val recyclerView = CustomRecyclerView(context)
        val emptyView = LayoutInflater.from(context).inflate(R.layout.layout_empty_view, null)
        emptyView.visibility = View.GONE
        val items = mutableListOf<String>()
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(parent.context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = items.size
        }

        recyclerView.setEmptyView(emptyView)
        recyclerView.setEmptyData("No videos yet", R.drawable.ic_selected, false)
        recyclerView.adapter = adapter

        assertEquals(View.VISIBLE, emptyView.visibility)
        assertEquals("No videos yet", emptyView.findViewById<TextView>(R.id.tvEmptyMessage).text.toString())

        items.add("clip.mp4")
        adapter.notifyDataSetChanged()
        assertEquals(View.GONE, emptyView.visibility)
    }
}

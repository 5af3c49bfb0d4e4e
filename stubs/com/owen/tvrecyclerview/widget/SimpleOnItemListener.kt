// Stand-in for the TvRecyclerView library (not served on Maven Central), written for this project.
// The item listeners: row focus and row click callbacks.
package com.owen.tvrecyclerview.widget

import android.view.View

interface OnItemListener {
    /** A row took focus. */
    fun onItemSelected(parent: TvRecyclerView, itemView: View, position: Int)

    /** A row was clicked (touch, DPAD_CENTER or ENTER). */
    fun onItemClick(parent: TvRecyclerView, itemView: View, position: Int)
}

open class SimpleOnItemListener : OnItemListener {
    override fun onItemSelected(parent: TvRecyclerView, itemView: View, position: Int) {}

    override fun onItemClick(parent: TvRecyclerView, itemView: View, position: Int) {}
}

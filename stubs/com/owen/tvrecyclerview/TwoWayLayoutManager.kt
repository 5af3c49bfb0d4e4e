// Stand-in for the TvRecyclerView library (not served on Maven Central), written for this project.
// TwoWayLayoutManager: a LinearLayoutManager with the two members the app calls.
package com.owen.tvrecyclerview

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class TwoWayLayoutManager @JvmOverloads constructor(
    context: Context,
    orientation: Int = RecyclerView.VERTICAL,
    reverseLayout: Boolean = false
) : LinearLayoutManager(context, orientation, reverseLayout) {

    fun getFirstVisiblePosition(): Int = findFirstVisibleItemPosition()

    fun getLastVisiblePosition(): Int = findLastVisibleItemPosition()
}

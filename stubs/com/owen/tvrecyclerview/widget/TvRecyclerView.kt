// Stand-in for the TvRecyclerView library (not served on Maven Central), written for this project.
// TvRecyclerView: a RecyclerView whose rows report focus and clicks, with the few members the app calls.
package com.owen.tvrecyclerview.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.owen.tvrecyclerview.TwoWayLayoutManager

open class TvRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private var itemListener: OnItemListener? = null
    private var listFocusListener: View.OnFocusChangeListener? = null
    private var listHadFocus = false
    private var activatedPosition = RecyclerView.NO_POSITION
    private var selectedPosition = RecyclerView.NO_POSITION
    private var spacing: RecyclerView.ItemDecoration? = null

    private val globalFocusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
        dispatchListFocus()
    }

    init {
        if (layoutManager == null) {
            layoutManager = TwoWayLayoutManager(context)
        }
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                setupRow(view)
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
    }

    fun setOnItemListener(listener: OnItemListener?) {
        itemListener = listener
    }

    /**
     * Marks the row at position as activated and every other row as not.
     */
    fun setItemActivated(position: Int) {
        activatedPosition = position
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.isActivated = getChildAdapterPosition(child) == position
        }
    }

    /**
     * Gaps between rows, in pixels: verticalSpace between rows, horizontalSpace between columns
     * (half of each at the list's edges). A second call replaces the first.
     */
    fun setSpacingWithMargins(verticalSpace: Int, horizontalSpace: Int) {
        spacing?.let { removeItemDecoration(it) }
        spacing = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                outRect.set(
                    horizontalSpace / 2,
                    verticalSpace / 2,
                    horizontalSpace - horizontalSpace / 2,
                    verticalSpace - verticalSpace / 2
                )
            }
        }.also { addItemDecoration(it) }
    }

    /**
     * Scrolls to the row at position and gives it focus.
     */
    fun setSelection(position: Int) {
        val view = layoutManager?.findViewByPosition(position)
        if (view != null) {
            view.requestFocus()
            return
        }
        scrollToPosition(position)
        post { layoutManager?.findViewByPosition(position)?.requestFocus() }
    }

    /**
     * The listener hears when focus enters or leaves the list as a whole (any of its rows), not
     * the list view alone.
     */
    override fun setOnFocusChangeListener(l: View.OnFocusChangeListener?) {
        listFocusListener = l
    }

    /**
     * requestFocus() on the list goes back to the row that had focus last (or the activated one).
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        val position = if (selectedPosition != RecyclerView.NO_POSITION) selectedPosition else activatedPosition
        if (position != RecyclerView.NO_POSITION) {
            val row = layoutManager?.findViewByPosition(position)
            if (row != null && row.requestFocus()) return true
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalFocusChangeListener(globalFocusListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(globalFocusListener)
        super.onDetachedFromWindow()
    }

    private fun dispatchListFocus() {
        val has = hasFocus()
        if (has != listHadFocus) {
            listHadFocus = has
            listFocusListener?.onFocusChange(this, has)
        }
    }

    private fun setupRow(view: View) {
        view.isFocusable = true
        view.isClickable = true
        view.isActivated = activatedPosition != RecyclerView.NO_POSITION &&
                getChildAdapterPosition(view) == activatedPosition
        view.setOnFocusChangeListener { v, hasFocus ->
            val position = getChildAdapterPosition(v)
            if (hasFocus && position != RecyclerView.NO_POSITION) {
                selectedPosition = position
                itemListener?.onItemSelected(this, v, position)
            }
        }
        view.setOnClickListener { v ->
            val position = getChildAdapterPosition(v)
            if (position != RecyclerView.NO_POSITION) {
                itemListener?.onItemClick(this, v, position)
            }
        }
    }
}

/*
 * Horizontally scrolling row of focusable text tabs for D-pad use. Focus drives selection: a tab
 * that gains focus scales to scaleValue and becomes the selected tab, and listeners are told of
 * the change. Focus entering from outside is steered to the selected tab. Tabs come from newTab,
 * are numbered by addTab in adding order, and are dropped all at once by release.
 */
package org.dravenex.szmjtv.tablayout

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 电视用的标签栏：一排可获焦的文字标签，获焦的标签放大并成为选中标签
 */
class BaseTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs) {

    interface OnTabChangeListener {
        fun onTabSelected(tab: Tab)
        fun onTabUnselected(tab: Tab)
        fun onTabReselected(tab: Tab)
    }

    class Tab internal constructor(internal val view: TextView) {
        var position = -1
            internal set

        fun setText(text: CharSequence): Tab {
            view.text = text
            return this
        }
    }

    /**
     * Holds the tab views; clipping is off here and on this view so enlarged tabs aren't cut at
     * the edges.
     */
    private val strip = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        clipChildren = false
        clipToPadding = false
    }
    private val tabs = mutableListOf<Tab>()
    private val listeners = mutableListOf<OnTabChangeListener>()
    private var selectedTab: Tab? = null
    private var scaleValue = 1f

    val tabCount: Int
        get() = tabs.size

    init {
        isHorizontalScrollBarEnabled = false
        clipChildren = false
        clipToPadding = false
        addView(
            strip,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    fun newTab(): Tab {
        val padH = dp(20f)
        val padV = dp(8f)
        val view = TextView(context).apply {
            isFocusable = true
            isClickable = true
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            // 获焦：白色；选中：金色；其他：灰色
            setTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_focused),
                        intArrayOf(android.R.attr.state_selected),
                        intArrayOf()
                    ),
                    intArrayOf(Color.WHITE, 0xFFFFD54F.toInt(), 0xFFB0BEC5.toInt())
                )
            )
            // Only the focused state gets the rounded translucent fill. The empty state set
            // matches everything, so it must come last.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                    cornerRadius = dp(6f).toFloat()
                    setColor(0x33FFFFFF)
                })
                addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
            }
            setPadding(padH, padV, padH, padV)
        }
        return Tab(view)
    }

    fun addTab(tab: Tab, selected: Boolean = false) {
        tab.position = tabs.size
        tabs.add(tab)
        // Gaining focus enlarges the tab and selects it, and losing focus shrinks it back to 1, so
        // selection follows the focused tab.
        tab.view.setOnFocusChangeListener { v, hasFocus ->
            val scale = if (hasFocus) scaleValue else 1f
            v.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
            if (hasFocus) selectTab(tab)
        }
        // A click that takes focus selects through the focus listener. When requestFocus fails,
        // for example in touch mode, the click selects directly. Clicking the tab that already has
        // focus changes nothing.
        tab.view.setOnClickListener { v ->
            if (!v.requestFocus()) selectTab(tab)
        }
        strip.addView(
            tab.view,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        // Selects without focus: the tab is marked and listeners are called, but it isn't
        // enlarged.
        if (selected) selectTab(tab)
    }

    fun focusTab(index: Int) {
        tabs.getOrNull(index)?.view?.requestFocus()
    }

    /**
     * Only later focus changes use the new scale; a tab that is already enlarged keeps its size.
     */
    fun setScaleValue(scale: Float) {
        scaleValue = scale
    }

    fun addOnTabChangeListener(listener: OnTabChangeListener) {
        // Duplicates are ignored, so each listener hears each change once.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeOnTabChangeListener(listener: OnTabChangeListener) {
        listeners.remove(listener)
    }

    /**
     * Detaches the listeners from the tab views as well; tabs added afterwards start again at
     * position 0.
     */
    fun release() {
        listeners.clear()
        tabs.forEach { tab ->
            tab.view.onFocusChangeListener = null
            tab.view.setOnClickListener(null)
        }
        tabs.clear()
        strip.removeAllViews()
        selectedTab = null
    }

    private fun selectTab(tab: Tab) {
        val old = selectedTab
        if (old === tab) {
            // Listeners are iterated over a copy, so one may add or remove listeners during its
            // callback.
            listeners.toList().forEach { it.onTabReselected(tab) }
            return
        }
        // The old tab is unmarked and told of the change before the new one is announced as
        // selected.
        old?.view?.isSelected = false
        tab.view.isSelected = true
        selectedTab = tab
        old?.let { o -> listeners.toList().forEach { it.onTabUnselected(o) } }
        listeners.toList().forEach { it.onTabSelected(tab) }
    }

    /**
     * Focus coming from outside the strip (requestFocus, or D-pad from the content) lands on the
     * selected tab, not on whichever tab happens to be nearest.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        val view = selectedTab?.view
        // Falls back to the normal search when no tab is selected yet, or when the selected tab is
        // hidden or refuses focus.
        if (view != null && view.isShown && view.requestFocus()) return true
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    override fun addFocusables(views: ArrayList<View>, direction: Int, focusableMode: Int) {
        val view = selectedTab?.view
        // While focus is outside, the selected tab is the only candidate offered, so a D-pad move
        // into the strip lands there; once focus is inside, all tabs are offered and left and
        // right move between them.
        if (!hasFocus() && view != null && view.isShown) {
            views.add(view)
            return
        }
        super.addFocusables(views, direction, focusableMode)
    }

    /**
     * toInt truncates; for example, 6 dp at density 1.75 gives 10 px, not 10.5.
     */
    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
}

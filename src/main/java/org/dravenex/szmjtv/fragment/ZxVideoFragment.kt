/*
 * Shows a two-pane TV browser: a category list on the left and a video list on the right, both
 * filled from lists copied out of SzzdHolder when the fragment is constructed. Selecting or
 * clicking a category scrolls the video list to the position stored in that category's categoryId,
 * and clicking a video opens MediaPlayerActivity. One shared focus border follows the row last
 * selected or clicked. Smooth scrolls move rows after they are chosen, so the flags
 * categoryActive, videoActive, pendingScrollToPosition and pendingFirstVideoSelect carry that
 * intent to the SCROLL_STATE_IDLE handlers. Those handlers redraw the border or finish the scroll
 * once motion stops.
 */
package org.dravenex.szmjtv.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.owen.tvrecyclerview.widget.SimpleOnItemListener
import com.owen.tvrecyclerview.widget.TvRecyclerView
import org.dravenex.szmjtv.activity.MediaPlayerActivity
import org.dravenex.szmjtv.adapter.ZxMediaAdapter
import org.dravenex.szmjtv.adapter.ZxMediaCategoryAdapter
import org.dravenex.szmjtv.bean.szzd.SzzdData
import org.dravenex.szmjtv.databinding.FragmentZxVideoBinding
import model.ZxCategory
import model.ZxVideo
import util.AppLogger
import util.DensityUtil
import extensions.isAlive
import app.resources.SzzdHolder

class ZxVideoFragment : BaseFragment() {
    companion object {
        private val TAG = ZxVideoFragment::class.java.simpleName

        fun newInstance(): ZxVideoFragment {
            return ZxVideoFragment()
        }
    }

    private lateinit var adapterZxMedia: ZxMediaAdapter
    private lateinit var adapterMediaCategory: ZxMediaCategoryAdapter
    private var selectedCategoryPosition = 0 // 左侧列表选中的位置
    private var selectedVideoPosition = 0 // 右侧列表选中的位置
    /**
     * Set true by a category click and false by a category selection; while true, the category
     * list's idle handler re-activates and borders selectedCategoryPosition.
     */
    private var categoryActive: Boolean = false
    /**
     * Same role for the video list: true after a video click, false after a video selection,
     * checked when rvZxMedia stops scrolling.
     */
    private var videoActive: Boolean = false
    private lateinit var binding: FragmentZxVideoBinding
    /**
     * Set by scrollToVisiblePosition when the target row was not attached; the video list's idle
     * handler consumes it with pendingScrollPosition to align that row afterwards.
     */
    private var pendingScrollToPosition: Boolean = false
    private var pendingScrollPosition: Int = 0
    /**
     * Set by requestSelectFirstVideo and cleared only after selectFirstVideoByCategory finds a
     * bound row.
     */
    @Volatile
    private var pendingFirstVideoSelect: Boolean = false


    /**
     * True when the view sticks out above the parent's top or below its bottom, e.g. parent height
     * 600 with a view at y 550 and height 100 gives 650 > 600; a null view counts as in bounds.
     */
    private fun isViewOutOfBounds(parent: RecyclerView, view: View?): Boolean {
        return view?.let { currentView ->
            currentView.y < 0 || currentView.y + currentView.height > parent.height
        } ?: false
    }

    // 为滚动到不可见位置的函数包装，通过位计算选中子控件的位置
    private fun scrollToVisiblePosition(recyclerView: RecyclerView, position: Int) {
        // Brings position to the top of the list; the first and last attached children give the
        // laid-out range, e.g. 10..15.
        val visibleStart = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0))
        val visibleEnd =
            recyclerView.getChildLayoutPosition(recyclerView.getChildAt(recyclerView.childCount - 1))

        if (position >= visibleStart && position <= visibleEnd) {
            // With visibleStart 10 and position 12 the child index is 2, which relies on attached
            // children being in layout order; scrolling by that child's top moves it to the top
            // edge.
            val childIndex = position - visibleStart
            // 确保索引有效
            if (childIndex >= 0 && childIndex < recyclerView.childCount) {
                recyclerView.smoothScrollBy(0, recyclerView.getChildAt(childIndex).top)
            }
        } else {
            // The row is not attached, so its top is unknown; once this smooth scroll stops, the
            // video list's idle handler calls this method again to align it.
            recyclerView.smoothScrollToPosition(position)
            pendingScrollPosition = position
            pendingScrollToPosition = true
        }
    }

    /**
     * A new list filled once at construction, so later changes to SzzdHolder.categories are not
     * seen; each categoryId is read as the video-list position of that category's first video.
     */
    val categories: MutableList<ZxCategory> = mutableListOf<ZxCategory>()
        .apply { addAll(SzzdHolder.categories) }
    private val videos: MutableList<ZxVideo> = mutableListOf<ZxVideo>()
        .apply {
            addAll(SzzdHolder.videos)
        }

    private fun playVideo(position: Int) {

        // Returns without navigating when there is no activity or it is not alive, so a click
        // arriving after detach does nothing.
        if (activity?.isAlive() != true) return

        val video = videos[position]
        // Title and URL are normalized together as a pair; the subtitle is passed on unchanged.
        val (normalizedTitle, normalizedUrl) = SzzdData.normalize(video.title to video.url)
        startActivity(
            MediaPlayerActivity.newIntent(
                requireContext(),
                MediaPlayerActivity.MediaType.MEDIA_TYPE_VIDEO,
                normalizedTitle,
                video.subtitle,
                normalizedUrl
            )
        )
    }

    private fun onVideoListFocusChanged(v: View?, hasFocus: Boolean) {
        AppLogger.debug("rvZxVideo.setOnFocusChangeListener()-hasFocus: $hasFocus")
        // Losing focus to the category list leaves the border alone, since that list now owns it;
        // otherwise border visibility follows this list's focus.
        if (binding.rvZxVideoCategory.hasFocus() && !hasFocus) {
            return
        }
        focusBorder?.setVisible(hasFocus)
    }

    private fun onCategoryListFocusChanged(v: View?, hasFocus: Boolean) {
        AppLogger.debug("rvZxVideoCategory.setOnFocusChangeListener()-hasFocus: $hasFocus")
        // Mirror of onVideoListFocusChanged: losing focus to the video list keeps the border.
        if (binding.rvZxMedia.hasFocus() && !hasFocus) {
            return
        }
        focusBorder?.setVisible(hasFocus)
    }

    private fun updateItemHighlight(recyclerView: RecyclerView, position: Int): Unit {
        // A clipped row hides the border rather than drawing it partly off-screen; an unbound row
        // counts as in bounds, so it is activated but gets no border.
        val isOutOfBounds = isItemOutOfBounds(recyclerView, position)
        if (isOutOfBounds) {
            focusBorder?.setVisible(false)
        } else {
            val holder = recyclerView.findViewHolderForAdapterPosition(position)
            (recyclerView as TvRecyclerView).setItemActivated(position)
            holder?.let { view ->
                showFocusBorder(view.itemView, 1.1f, 10f)
            }
        }
    }

    private fun refreshFocusedItem() {
        // Redraws the border on the saved row of whichever list holds focus; a saved position
        // outside 0 until itemCount resets to 0, e.g. position 7 with 5 items becomes 0.
        if (binding.rvZxVideoCategory.hasFocus()) {
            if (selectedCategoryPosition < 0) {
                selectedCategoryPosition = 0
            } else if (selectedCategoryPosition >= adapterMediaCategory.itemCount) {
                selectedCategoryPosition = 0
            }
            val holder = binding.rvZxVideoCategory.findViewHolderForAdapterPosition(selectedCategoryPosition)
            holder?.let { viewHolder ->
                showFocusBorder(viewHolder.itemView, 1.0f, 10f)
            }
        } else if (binding.rvZxMedia.hasFocus()) {
            if (selectedVideoPosition < 0) {
                selectedVideoPosition = 0
            } else if (selectedVideoPosition >= adapterZxMedia.itemCount) {
                selectedVideoPosition = 0
            }
            val holder = binding.rvZxMedia.findViewHolderForAdapterPosition(selectedVideoPosition)
            holder?.let { viewHolder ->
                showFocusBorder(viewHolder.itemView, 1.0f, 10f)
            }
        } else {
            focusBorder?.setVisible(false)
        }
    }

    private fun setupRecyclerViews() {
        binding.rvZxVideoCategory.setSpacingWithMargins(14, 0)
        val context = requireContext()
        adapterMediaCategory = ZxMediaCategoryAdapter(context, categories)
        binding.rvZxVideoCategory.setAdapter(adapterMediaCategory)

        val tvSpacing = 15
        adapterZxMedia = ZxMediaAdapter(context)
        adapterZxMedia.setData(videos)
        binding.rvZxMedia.setSpacingWithMargins(tvSpacing, tvSpacing)
        binding.rvZxMedia.setAdapter(adapterZxMedia)

        // 1. 分类列表滚动监听
        binding.rvZxVideoCategory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                AppLogger.debug("onScrollStateChanged: $newState")
                when (newState) {
                    // Only a click leaves categoryActive set, so only then is the row reached by a
                    // smooth scroll highlighted here.
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        if (categoryActive) {
                            updateItemHighlight(recyclerView, selectedCategoryPosition)
                        }
                    }

                    RecyclerView.SCROLL_STATE_DRAGGING -> {

                        // 拖拽时隐藏焦点边框
                        focusBorder?.setVisible(false)
                    }
                }
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                AppLogger.debug("onScrolled: ")
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        // 2. 视频列表滚动监听
        binding.rvZxMedia.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                AppLogger.debug("onScrollStateChanged: $newState")
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // Finishes a jump started by scrollToVisiblePosition: scrollToPosition
                        // attaches the target row, and the second call can then align its top. The
                        // flag is cleared first because that call may set it again.
                        if (pendingScrollToPosition) {
                            pendingScrollToPosition = false

                            // 滚动结束后再定位到待处理的位置
                            binding.rvZxMedia.scrollToPosition(pendingScrollPosition)

                            scrollToVisiblePosition(recyclerView, pendingScrollPosition)
                        }


                        // A pending first-video request wins over the click highlight; if the row
                        // is still unbound, selectFirstVideoByCategory leaves its flag set and the
                        // next idle state retries.
                        if (videoActive || pendingFirstVideoSelect) {
                            if (pendingFirstVideoSelect) {
                                AppLogger.debug("onScrollStateChanged-->selectFirstVideoByCategory")
                                selectFirstVideoByCategory()
                            } else {
                                updateItemHighlight(recyclerView, selectedVideoPosition)
                            }
                        }
                    }

                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        // 拖拽时隐藏焦点边框
                        focusBorder?.setVisible(false)
                    }
                }
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                AppLogger.debug("onScrolled: ")
                super.onScrolled(recyclerView, dx, dy)
            }
        })


        // 左侧“分类列表”的条目事件处理
        binding.rvZxVideoCategory.setOnItemListener(object : SimpleOnItemListener() {
            override fun onItemClick(
                parent: TvRecyclerView,
                itemView: View,
                position: Int
            ) {
                categoryActive = true
                // A clipped row is scrolled into view and highlighted when scrolling stops; a
                // fully visible row is activated and bordered at once.
                if (isViewOutOfBounds(parent, itemView)) {
                    parent.smoothScrollToPosition(position)
                } else {
                    parent.setItemActivated(position)
                    showFocusBorder(itemView, 1.1f, DensityUtil.dp2px(this@ZxVideoFragment.context, 10f))
                }
                // The video list jumps only when the category changes, e.g. clicking category 2
                // with categoryId 40 scrolls rvZxMedia to position 40; clicking the same category
                // again leaves it.
                if (selectedCategoryPosition != position) {
                    selectedCategoryPosition = position
                    val firstVideoPosition = categories[position].categoryId
                    scrollToVisiblePosition(binding.rvZxMedia, firstVideoPosition)
                }
            }

            override fun onItemSelected(
                parent: TvRecyclerView,
                itemView: View,
                position: Int
            ) {
                AppLogger.debug("rvZxVideoCategory.onItemSelected::" + position)
                // Moving focus clears categoryActive, so the idle handler will not redraw; the
                // border is drawn here instead.
                categoryActive = false
                // 记录选中位置
                if (selectedCategoryPosition != position) {
                    selectedCategoryPosition = position
                    val firstVideoPosition = categories[position].categoryId
                    scrollToVisiblePosition(binding.rvZxMedia, firstVideoPosition)
                }
                showFocusBorder(itemView, 1.1f, 10f)
            }
        })

        // 右侧“视频列表”的条目事件处理
        binding.rvZxMedia.setOnItemListener(object : SimpleOnItemListener() {
            override fun onItemSelected(
                parent: TvRecyclerView,
                itemView: View,
                position: Int
            ) {
                AppLogger.debug("rvZxVideo.onItemSelected::" + position)
                // Plain focus movement: the border is drawn now, and the idle handler is told not
                // to redraw it.
                videoActive = false
                // 右侧列表获焦效果
                selectedVideoPosition = position
                showFocusBorder(itemView, 1.1f, DensityUtil.dp2px(this@ZxVideoFragment.context, 10f))
            }

            override fun onItemClick(
                parent: TvRecyclerView,
                itemView: View,
                position: Int
            ) {
                AppLogger.debug("rvZxVideo.onItemClick::" + position)
                // Set before any scroll so the idle handler borders selectedVideoPosition once a
                // smooth scroll to a clipped row stops; playback starts right away either way.
                videoActive = true
                selectedVideoPosition = position
                if (isViewOutOfBounds(parent, itemView)) {
                    parent.smoothScrollToPosition(position)
                } else {
                    showFocusBorder(itemView, 1.1f, DensityUtil.dp2px(this@ZxVideoFragment.context, 10f))
                }

                // 播放视频
                playVideo(position)
            }
        })

        // 监听右侧“视频列表”的焦点变化
        binding.rvZxMedia.setOnFocusChangeListener { v, hasFocus ->
            onVideoListFocusChanged(v, hasFocus)
        }

        // 监听左侧“分类列表”的焦点变化
        binding.rvZxVideoCategory.setOnFocusChangeListener { v, hasFocus ->
            onCategoryListFocusChanged(v, hasFocus)
        }
    }

    /**
     * Same test as isViewOutOfBounds, but the row is found by adapter position; a row that is not
     * bound returns false.
     */
    private fun isItemOutOfBounds(recyclerView: RecyclerView, position: Int): Boolean {
        val currentHolder =
            recyclerView.findViewHolderForAdapterPosition(position)
        return currentHolder?.let {
            // 检查当前控件是否不可见或被遮挡
            it.itemView.y < 0 || it.itemView.y + it.itemView.height > recyclerView.height
        } ?: false
    }


    override fun onHiddenChanged(hidden: Boolean) {
        AppLogger.debug("onHiddenChanged: hidden=" + hidden)
        super.onHiddenChanged(hidden)
        // Only showing the fragment redraws the border; hiding leaves it as is.
        if (!hidden) refreshFocusedItem()
    }

    override fun onResume() {
        super.onResume()
        refreshFocusedItem()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without valid holder data, no adapter or listener is set and the lateinit adapters stay
        // uninitialized.
        if (!SzzdHolder.isSzzdDataValid()) return

        setupRecyclerViews()
    }

    fun requestListFocus() {
        // Focus moves to the category list only when neither list has it, so the row the user is
        // on keeps focus.
        if (!binding.rvZxVideoCategory.hasFocus() && !binding.rvZxMedia.hasFocus()) {
            binding.rvZxVideoCategory.requestFocus()
        }
    }

    /**
     * 选中当前分类下的第一个视频
     */
    fun selectFirstVideoByCategory() {
        // selectedVideoPosition is updated from categoryId before the row check, so it changes
        // even when the method returns early.
        videoActive = false

        selectedVideoPosition = categories[selectedCategoryPosition].categoryId
        val videoHolder =
            binding.rvZxMedia.findViewHolderForAdapterPosition(selectedVideoPosition)
        // Not bound yet: return with pendingFirstVideoSelect still set, so the video list's idle
        // handler calls this again after scrolling stops.
        if (videoHolder?.itemView == null) return
        AppLogger.debug("selectFirstVideoByCategory() position=" + selectedVideoPosition)

        // 设置右侧列表的选中状态
        binding.rvZxMedia.setSelection(selectedVideoPosition)
        videoHolder.itemView.let { view ->
            showFocusBorder(view, 1.1f, DensityUtil.dp2px(context, 10f))
        }
        pendingFirstVideoSelect = false
    }

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): View {
        // binding is assigned here and read by the setup, focus and selection methods;
        // attachToRoot is false, so the root is returned unattached.
        binding = FragmentZxVideoBinding.inflate(
            inflater, container, false
        )
        return binding.root
    }


    /**
     * hasFocus is true when the list itself or any of its rows holds focus.
     */
    fun isCategoryListFocused(): Boolean {
        return binding.rvZxVideoCategory.hasFocus()
    }

    fun isVideoListFocused(): Boolean {
        return binding.rvZxMedia.hasFocus()
    }

    fun requestSelectFirstVideo() {
        pendingFirstVideoSelect = true
        // While the video list is still scrolling, selection is deferred to its SCROLL_STATE_IDLE
        // handler, which retries while pendingFirstVideoSelect is set.
        if (binding.rvZxMedia.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            // When idle, selection is tried now; if the row is unbound, the flag stays set until
            // the video list next becomes idle.
            selectFirstVideoByCategory()
        }
    }

}

/*
 * Builds a TV channel page from the Xtr entries in SzzdHolder: a channel list, up to four stream
 * buttons for the current channel, and a scrollable programme guide. currentIndex and
 * selectedIndex track the position now chosen and the one just left; each selection runs
 * updateFavoriteState and then updatePlaylistButtons. Favourite records are kept both in the
 * in-memory favorites list and in favoriteStore, and every change is written to both. A coroutine
 * ticker re-scrolls the guide every ten minutes and shows tomorrow's guide near midnight. The
 * public D-pad and focus methods let the host activity move focus between the list, the buttons
 * and the guide.
 */
package org.dravenex.szmjtv.fragment

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.resources.SzzdHolder
import app.user.UserChannel
import app.user.UserChannelStore
import app.user.UserChannelStoreHolder
import app.utils.PrefsUtils
import com.owen.tvrecyclerview.TwoWayLayoutManager
import com.owen.tvrecyclerview.widget.TvRecyclerView
import com.owen.tvrecyclerview.widget.SimpleOnItemListener
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.t401.szmjtv.R
import org.dravenex.szmjtv.activity.MainActivity
import org.dravenex.szmjtv.activity.XtrZb1PlayerActivity
import org.dravenex.szmjtv.adapter.XtrAdapter
import org.dravenex.szmjtv.bean.szzd.Xtr
import org.dravenex.szmjtv.databinding.FragmentXtrZbBinding
import util.AppLogger
import util.DateUtils
import util.showToast

/**
 * 新唐人直播页面
 */
class XtrZbFragment : BaseFragment() {

    /**
     * Set in createView, so no view access may happen before the view is inflated.
     */
    private lateinit var binding: FragmentXtrZbBinding
    /**
     * Only entries with a non-blank channel and a non-empty playlist; positions here match adapter
     * and channelNames positions.
     */
    private val channels = mutableListOf<Xtr>()
    /**
     * Full playlist size of the current channel, which can exceed the four buttons;
     * moveToNextButton uses it as its upper bound.
     */
    private var playlistSize = 0
    /**
     * Set true while the user drags the list, so the next idle state redraws the focus border on
     * the current item; reset after each idle state and when the list loses focus.
     */
    private var suppressScroll = false
    private lateinit var channelAdapter: XtrAdapter  // 频道列表适配器
    /**
     * Same order and length as channels, because the load filter already drops blank names;
     * indexOf here gives an adapter position.
     */
    private val channelNames = mutableListOf<String>()
    /**
     * Filled in button order, so list index i is the button that dispatchResolutionClick(i)
     * handles.
     */
    private val playlistButtons = mutableListOf<Button>()

    /**
     * Position chosen before currentIndex; -1 until a second selection, and disableFavoriteChannel
     * skips while it is -1.
     */
    private var selectedIndex = -1
    /**
     * -1 means nothing chosen; methods that read the adapter at this position check for -1 first.
     */
    private var currentIndex = -1
    private val favoriteStore: UserChannelStore = UserChannelStoreHolder.get()
    /**
     * In-memory copy of favoriteStore.all; lookups match by channel name and take the first match.
     */
    private val favorites = mutableListOf<UserChannel>()
    /**
     * Kept so onDestroyView can cancel it and scheduleGuideScroll can tell whether it is still
     * active.
     */
    private var tickerJob: Job? = null

    companion object {
        fun create() = XtrZbFragment()
    }

    /**
     * Inflates without attaching; the binding is kept for every later view access.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        binding = FragmentXtrZbBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Order matters: initChannelViews creates channelAdapter before the delayed
     * scheduleScrollToCurrent reads it, and the ticker must be active for scheduleGuideScroll to
     * scroll.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Invalid shared data makes a MainActivity host restart; any other host just leaves the
        // page empty.
        if (!SzzdHolder.isSzzdDataValid()) {
            val activity = activity
            if (activity is MainActivity) {
                activity.restartActivity()
            }
            return
        }
        if (!loadChannelData()) {
            val activity = activity
            if (activity != null) {
                activity.showToast("新唐人节目数据错误")
            }
            return
        }
        initChannelViews()
        scheduleScrollToCurrent()
        startTicker()
    }

    /**
     * Stops the ticker together with the view, since the coroutine runs in the fragment's
     * lifecycle scope rather than the view's.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        tickerJob?.cancel()
    }

    /**
     * Coming back from hidden re-locates the favourite channel and resets the list item's scale
     * and the floating border.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        AppLogger.d("onHiddenChanged: hidden=$hidden")
        super.onHiddenChanged(hidden)
        if (!hidden) {
            scheduleScrollToCurrent()
            refreshSelection()
        }
    }

    override fun onPause() {
        AppLogger.d("onPause")
        super.onPause()
    }

    /**
     * Each resume clamps currentIndex and hides the floating focus border.
     */
    override fun onResume() {
        AppLogger.d("onResume")
        super.onResume()
        refreshSelection()
    }

    /**
     * Fails when no entry has both a channel name and a playlist; favourites load first so their
     * flags are known before the first selection.
     */
    private fun loadChannelData(): Boolean {
        favorites.addAll(favoriteStore.all)
        val xtrList = SzzdHolder.data?.xtr ?: emptyList()
        val filteredList = xtrList.filter {
            !it.channel.isNullOrBlank() && !it.playlist.isNullOrEmpty()
        }
        // An empty or missing source list yields false here, and onViewCreated then shows an error
        // toast.
        if (filteredList.isEmpty()) return false
        channels.addAll(filteredList)
        val names = filteredList.mapNotNull {
            it.channel?.takeIf { channelName -> channelName.isNotEmpty() }
        }
        if (names.isEmpty()) return false
        channelNames.addAll(names)
        return true
    }

    /**
     * The first tick comes ten minutes (600000 ms) after start, not at once; each tick re-scrolls
     * the guide and may swap in tomorrow's guide.
     */
    private fun startTicker() {
        val period = 10 * 60 * 1000L

        // 使用 lifecycleScope，自动绑定到 Fragment 生命周期
        tickerJob = lifecycleScope.launch {
            delay(period)
            while (true) {
                scheduleGuideScroll()
                showTomorrowGuide()
                delay(period)
            }
        }
    }

    private fun scheduleGuideScroll() {

        // Does nothing before startTicker or after onDestroyView cancels the job, and nothing when
        // the guide is empty.
        if (tickerJob?.isActive != true) return
        if (binding.tvGuide.text.isEmpty()) return
        // The guide text is read again when the delayed block runs, so a later text change is what
        // gets scrolled.
        runDelayed(200) {
            scrollGuideToNow(binding.tvGuide.text.toString())
        }
    }

    /**
     * 把当前时间插入节目单各行中排序，将节目单滚动到当前时间所在的行
     */
    private fun scrollGuideToNow(guide: String) {
        // The time string is added as one more line and the list is sorted as plain strings, so
        // its position is the count of lines that sort before it; this works when each guide line
        // starts with a time in the same format.
        val now = DateUtils.formatNow(DateUtils.timePattern)
        val lines = guide.split("\n").toMutableList()
        lines.add(now)
        lines.sort()
        val index = lines.indexOf(now)
        if (index == -1) return
        // Aims at the middle of that line and keeps it at the bottom of the viewport, e.g. index
        // 20, line height 40, multiplier 1.0, viewport 300: 20.5*40-300 = 520; index 3 gives -160,
        // which is clamped to 0.
        var scrollY = ((index + 0.5) * binding.tvGuide.lineHeight * binding.tvGuide.lineSpacingMultiplier).toInt() -
                binding.svGuide.height
        if (scrollY < 0) {
            scrollY = 0
        }
        binding.svGuide.smoothScrollTo(0, scrollY)
    }

    /**
     * 初始化频道列表、节目单和分辨率按钮的监听
     */
    private fun initChannelViews() {
        // Stored in button order so playlistButtons[i] pairs with playlist entry i in
        // updatePlaylistButtons.
        playlistButtons.addAll(listOf(binding.btnResolution1, binding.btnResolution2, binding.btnResolution3, binding.btnResolution4))
        binding.rvChannel.setSpacingWithMargins(1, 0)
        channelAdapter = XtrAdapter(requireContext(), false)
        channelAdapter.setData(channels)
        binding.rvChannel.adapter = channelAdapter
        // Hides the focus border while the list moves and redraws it once scrolling becomes idle.
        binding.rvChannel.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                AppLogger.d("onScrollStateChanged: $newState")
                when (newState) {
                    // Passes currentIndex, the last item selected from the remote, rather than any
                    // scroll position.
                    RecyclerView.SCROLL_STATE_IDLE -> onRecyclerScrolled(recyclerView, currentIndex)
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        setSuppressScroll(true)
                        focusBorder?.takeIf { it.isVisible }?.setVisible(false)
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        focusBorder?.takeIf { it.isVisible }?.setVisible(false)
                    }
                }
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                AppLogger.d("onScrolled: ")
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        // Selection and click both update the two indices before updateFavoriteState, because that
        // method reads both.
        binding.rvChannel.setOnItemListener(object : SimpleOnItemListener() {
            // 遥控上下键切换频道时触发
            override fun onItemSelected(parent: TvRecyclerView, itemView: View, position: Int) {
                AppLogger.d("rvXtrChannel.onItemSelected::$position, itemView=$itemView")

                // 更新选中索引
                selectedIndex = currentIndex
                // selectedIndex keeps the position being left, so its favourite flag can be
                // cleared; choosing the same item again clears and then sets the same record,
                // leaving it marked.
                currentIndex = position

                // 更新收藏状态（用于保存用户偏好）
                updateFavoriteState()

                // 更新分辨率按钮（切换频道后重新生成分辨率选项）
                updatePlaylistButtons()

                // 显示焦点框（视觉反馈）
                showFocusBorder(itemView, 1.1f, 10f)
            }

            // 遥控 OK 键点击时触发
            override fun onItemClick(parent: TvRecyclerView, itemView: View, position: Int) {
                // 更新选中索引
                selectedIndex = currentIndex
                // Clicking also moves focus to the stream button that matches the channel's saved
                // name, or to the first button.
                currentIndex = position

                // 更新收藏状态
                updateFavoriteState()

                // 更新分辨率按钮
                updatePlaylistButtons()

                // 设置选中状态（TvRecyclerView 特性）
                parent.setItemActivated(position)

                // 显示焦点框
                showFocusBorder(itemView, 1.1f, 10f)

                // 取该频道已保存的分辨率位置
                val initialButtonIndex = findFavoritePlaylistIndex()

                // 只保留该分辨率按钮可获焦并请求焦点
                updateButtonFocus(initialButtonIndex)
                // updateButtonFocus must run first: it makes every other button unfocusable, and
                // this call then makes the chosen one focusable and focuses it.
                requestButtonFocus(initialButtonIndex)

                // 保存分辨率偏好
                saveChannelResolution(initialButtonIndex)
            }
        })

        // Losing focus ends any drag-suppress state; the floating border's visibility follows the
        // list's focus.
        binding.rvChannel.setOnFocusChangeListener { _, hasFocus ->
            AppLogger.d("rvXtrChannel.setOnFocusChangeListener()-hasFocus: $hasFocus")
            if (!hasFocus) {
                suppressScroll = false
            }
            focusBorder?.setVisible(hasFocus)
        }

        // 节目单已滚到底部时拦截下键
        binding.tvGuide.setOnKeyListener { _, _, event ->
            when(event.keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // At the bottom the content height minus the viewport height equals scrollY,
                    // e.g. 1200-400 = 800; the key is then consumed so focus stays in the guide.
                    // Press and release events are both checked, since the action is not read.
                    if (binding.svGuide.getChildAt(0).height - binding.svGuide.height == binding.svGuide.scrollY) {
                        AppLogger.d("---tvGuide--到底部了")
                        return@setOnKeyListener true
                    } else {
                        return@setOnKeyListener false
                    }
                }
                else -> return@setOnKeyListener false
            }
        }

        // With no focus the guide shows no scrollbar; the focus listener below turns it on only
        // while focused.
        binding.svGuide.isVerticalScrollBarEnabled = false
        binding.svGuide.isScrollbarFadingEnabled = false
        binding.tvGuide.setOnFocusChangeListener { v, hasFocus ->
            AppLogger.d("---tvGuide--hasFocus=${hasFocus}")
            binding.svGuide.background = if (hasFocus)
                ResourcesCompat.getDrawable(resources, R.drawable.shape_st_tcgcd_default, activity?.theme ) else null
            binding.svGuide.isVerticalScrollBarEnabled = hasFocus
            binding.svGuide.isScrollbarFadingEnabled = hasFocus
            // A 50000 ms fade keeps the scrollbar visible while the guide is focused.
            binding.svGuide.setScrollBarFadeDuration(if (hasFocus) 50000 else 0)
            if (hasFocus) {
                // Each new focus nudges the view back near the top.
                binding.svGuide.scrollTo(0, 1)
            }
        }

        // 分辨率按钮：点击后保存选择并播放
        binding.btnResolution1.setOnClickListener { dispatchResolutionClick(0) }
        binding.btnResolution2.setOnClickListener { dispatchResolutionClick(1) }
        binding.btnResolution3.setOnClickListener { dispatchResolutionClick(2) }
        binding.btnResolution4.setOnClickListener { dispatchResolutionClick(3) }
    }

    /**
     * 延迟 200ms 后定位到收藏的频道，并刷新分辨率按钮和焦点框
     */
    private fun scheduleScrollToCurrent() {
        // After 200 ms jumps to the first record flagged favourite, or to position 0 when none is
        // flagged.
        runDelayed(200) {
            val favorite = favorites.firstOrNull { it.isFavorite }
            // A favourite whose name is no longer in channelNames gives -1, so
            // updatePlaylistButtons returns early and no border is shown.
            val index = if (favorite == null) 0 else channelNames.indexOf(favorite.channel)

            // The previous position moves to selectedIndex as in a user selection, though no
            // favourite flags are written here.
            selectedIndex = currentIndex
            currentIndex = index

            // 更新分辨率按钮
            updatePlaylistButtons()

            // 显示聚焦框（视觉反馈）
            val holder = binding.rvChannel.findViewHolderForAdapterPosition(currentIndex)
            // The holder is null when that item is not laid out, e.g. off screen, and then no
            // border is drawn.
            holder?.itemView?.let { view ->
                showFocusBorder(view, 1.1f, 10f)
            }
        }
    }

    private fun onRecyclerScrolled(rvChannel: RecyclerView, position: Int) {
        // Both casts assume the list uses a TwoWayLayoutManager.
        val firstVisiblePosition = (rvChannel.layoutManager as TwoWayLayoutManager).getFirstVisiblePosition()
        val lastVisiblePosition = (rvChannel.layoutManager as TwoWayLayoutManager).getLastVisiblePosition()
        AppLogger.d(String.format(Locale.getDefault(), "onScrolled: [% 2d, % 2d]", firstVisiblePosition, lastVisiblePosition))
        // The border is redrawn only for a visible current item after a drag, with the same 1.1
        // scale but 0 instead of 10 for the last argument; an off-screen item hides the border.
        if (position in firstVisiblePosition..lastVisiblePosition) {
            if (suppressScroll) {
                val holder = rvChannel.findViewHolderForAdapterPosition(position)
                holder?.itemView?.let { view ->
                    showFocusBorder(view, 1.1f, 0f)
                }
            }
        } else {
            focusBorder?.setVisible(false)
        }
        suppressScroll = false
    }

    /**
     * 更新分辨率按钮列表（根据当前选中频道的 playlist）
     *
     * 流程：
     * 1. 隐藏无效按钮
     * 2. 设置按钮文字、可见性
     * 3. 更新节目单（今日节目单，临近零点时换成明日节目单）
     */
    private fun updatePlaylistButtons() {
        // 防空：没有选中频道时直接返回
        if (currentIndex == -1) return
        // The adapter was given channels, so this position is also valid in channels and
        // channelNames.
        val item = channelAdapter.getItem(currentIndex) as Xtr
        val playlist = item.playlist
        val playlistSize = playlist?.size ?: 0

        // 隐藏没有用的按钮
        for (i in playlistSize until 4) {
            playlistButtons[i].visibility = View.GONE
        }

        // 更新按钮文字（显示对应分辨率的名称），最多四个按钮
        for (i in 0 until minOf(playlistSize, playlistButtons.size)) {
            playlistButtons[i].visibility = View.VISIBLE
            playlistButtons[i].text = item.playlist?.get(i)?.name ?: "错误"
        }

        // Saved after the loop because moveToNextButton needs the full playlist size, not the
        // number of buttons shown.
        this.playlistSize = item.playlist?.size ?: 0

        // 延迟100ms 显示节目单
        binding.tvGuide.postDelayed({
            // item is captured here, so the text belongs to the channel chosen at call time even
            // if the selection changes within 100 ms.
            val guide = item.todayGuide
            binding.tvGuide.text = guide
            scheduleGuideScroll()
            // Runs after the today text is set, so near midnight tomorrow's guide replaces it.
            showTomorrowGuide()
        }, 100L)
    }

    /**
     * 返回当前频道已保存的分辨率在 playlist 中的位置，找不到时返回 0
     */
    private fun findFavoritePlaylistIndex(): Int {
        val item = channelAdapter.getItem(currentIndex) as Xtr
        // Matches the channel's record by channel name, then its stored stream name against the
        // playlist names; no record or no name match gives 0.
        val favorite = favorites.firstOrNull { it.channel == item.channel } ?: return 0
        item.playlist?.forEachIndexed { index, playList ->
            if (playList.name == favorite.name) {
                return index
            }
        }
        return 0
    }

    /**
     * 重置分辨率按钮焦点状态（保留一个按钮可获焦，其余禁用）。
     */
    private fun updateButtonFocus(newFocusIndex: Int) {
        // An index outside 0..3 changes nothing; the chosen button itself is not made focusable
        // here.
        if (newFocusIndex !in 0..3) return
        val buttons = listOf(binding.btnResolution1, binding.btnResolution2, binding.btnResolution3, binding.btnResolution4)
        for (i in buttons.indices) {
            if (i != newFocusIndex) {
                buttons[i].isFocusable = false
                buttons[i].isFocusableInTouchMode = false
            }
        }
    }

    private fun requestButtonFocus(buttonIndex: Int) {
        // Any index other than 0..3 returns without touching focus.
        val button = when (buttonIndex) {
            0 -> binding.btnResolution1
            1 -> binding.btnResolution2
            2 -> binding.btnResolution3
            3 -> binding.btnResolution4
            else -> return
        }
        button.isFocusable = true
        button.isFocusableInTouchMode = true
        button.requestFocus()
        button.requestFocusFromTouch()
    }

    /**
     * 分辨率按钮点击：记住所选分辨率，更新按钮焦点并播放
     */
    private fun dispatchResolutionClick(buttonIndex: Int) {
        Log.d("XtrZbFragment", "run dispatchOnButtonClick")
        val itemCount = channelAdapter.itemCount
        if (currentIndex in 0 until itemCount) {
            // Stores the button index under a key built from the list position, so it follows the
            // position rather than the channel name.
            PrefsUtils.putInt("TvResolution$currentIndex", buttonIndex)
            updateButtonFocus(buttonIndex)
            requestButtonFocus(buttonIndex)
            playSelectedChannel(buttonIndex)
        } else {
            activity?.let {
                it.showToast("请先选择频道！")
            }
        }
    }

    /**
     * 播放选中频道
     */
    private fun playSelectedChannel(buttonIndex: Int) {
        // The name of the entry at buttonIndex is passed to the player together with the channel
        // name.
        val xtr = channels[currentIndex]
        if (!xtr.channel.isNullOrEmpty() && !xtr.playlist.isNullOrEmpty()) {
            val channel = xtr.channel
            val list = xtr.playlist
            if (list != null) {
                startActivity(XtrZb1PlayerActivity.createIntent(requireContext(), channel, list[buttonIndex].name))
            }
        } else {
            activity?.let {
                it.showToast("新唐人频道参数错误，不能播放！")
            }
        }
    }

    /**
     * 更新收藏状态（保存用户偏好）
     */
    private fun updateFavoriteState() {
        // 上一个选中的频道取消收藏，再把当前频道标为收藏（重选同一频道时仍是收藏）
        disableFavoriteChannel()
        // disable acts on selectedIndex and enable on currentIndex; this order lets a repeated
        // selection of one channel end marked.
        enableFavoriteChannel()
    }

    /**
     * A channel with no record gets a new one flagged favourite with its first playlist entry's
     * name; an existing record is flagged in both the list and the store.
     */
    private fun enableFavoriteChannel() {
        if (currentIndex == -1) return
        val item = channelAdapter.getItem(currentIndex) as Xtr
        val found = favorites.firstOrNull { it.channel == item.channel }
        if (found == null) {
            val channelName = item.channel
            val playlist = item.playlist
            if (!channelName.isNullOrEmpty() && !playlist.isNullOrEmpty()) {
                val channel = UserChannel(channelName, playlist[0].name, true)
                favorites.add(channel)
                favoriteStore.add(channel)
                return
            }
            activity?.let { activity -> activity.showToast("新唐人频道参数错误，不能保存用户频道选项！") }
            return
        }

        val index = favorites.indexOf(found)
        favorites[index].isFavorite = true
        // The store receives a copy with the flag set, after the list entry itself was changed in
        // place.
        favoriteStore.update(found.copy(isFavorite = true))
    }

    /**
     * Mirrors enableFavoriteChannel for the previous position: a missing record is added
     * unflagged, an existing one is unflagged.
     */
    private fun disableFavoriteChannel() {
        if (selectedIndex == -1) return
        val item = channelAdapter.getItem(selectedIndex) as Xtr
        val found = favorites.firstOrNull { it.channel == item.channel }
        if (found == null) {
            val channelName = item.channel
            val playlist = item.playlist
            if (!channelName.isNullOrEmpty() && !playlist.isNullOrEmpty()) {
                val channel = UserChannel(channelName, playlist[0].name, false)
                favorites.add(channel)
                favoriteStore.add(channel)
                return
            }
            activity?.let { activity -> activity.showToast("新唐人频道参数错误，不能保存用户频道选项！") }
            return
        }

        for (i in favorites.indices) {
            // Compares by identity, so only the exact object returned by firstOrNull is changed.
            if (favorites[i] === found) {
                favorites[i].isFavorite = false
                favoriteStore.update(found.copy(isFavorite = false))
                break
            }
        }
    }

    /**
     * 保存分辨率偏好（记住用户的选择）
     */
    private fun saveChannelResolution(buttonIndex: Int) {
        // Writes the chosen stream name into the channel's record, in memory and in the store.
        if (currentIndex == -1) return
        val item = channelAdapter.getItem(currentIndex) as Xtr
        val found = favorites.firstOrNull { it.channel == item.channel }
        if (found == null) {
            AppLogger.e("XtrZbFragment", "ERROR: 因频道信息丢失，保存分辨率错误")
            val channelName = item.channel
            val playlist = item.playlist
            if (!channelName.isNullOrEmpty() && !playlist.isNullOrEmpty()) {
                // When no record exists, the new record takes the first playlist entry's name
                // instead of the one at buttonIndex.
                val channel = UserChannel(channelName, playlist[0].name, true)
                favorites.add(channel)
                favoriteStore.add(channel)
                return
            }
            activity?.let { activity -> activity.showToast("新唐人频道参数错误，不能保存用户频道选项！") }
            return
        }

        val playlist = item.playlist
        if (playlist.isNullOrEmpty()) {
            activity?.let { activity -> activity.showToast("新唐人频道参数错误，不能保存用户频道选项！") }
            return
        }

        for (i in favorites.indices) {
            if (favorites[i] === found) {
                // buttonIndex comes from findFavoritePlaylistIndex, which only returns positions
                // inside this playlist or 0.
                favorites[i].name = playlist[buttonIndex].name
                favoriteStore.update(found.copy(name = playlist[buttonIndex].name))
                break
            }
        }
    }

    /**
     * Hidden buttons are skipped; -1 means no visible button holds focus.
     */
    private fun findFocusedButtonIndex(): Int {
        for (i in playlistButtons.indices) {
            if (playlistButtons[i].visibility == View.VISIBLE && playlistButtons[i].hasFocus()) {
                return i
            }
        }
        return -1
    }

    /**
     * 刷新页面显示：校正当前索引，恢复列表项缩放并隐藏浮动焦点框
     */
    private fun refreshSelection() {
        // Any position outside the adapter range, including -1, becomes 0.
        if (currentIndex < 0 || currentIndex >= channelAdapter.itemCount) {
            currentIndex = 0
        }

        // 获取当前选中频道的 ViewHolder
        val holder = binding.rvChannel.findViewHolderForAdapterPosition(currentIndex)

        // Scale 1.0 and 0 undo the 1.1 and 10 used when an item is selected.
        holder?.let { h ->
            showFocusBorder(h.itemView, 1.0f, 0f)
        }

        // 隐藏浮动焦点框
        focusBorder?.setVisible(false)
    }

    /**
     * 距离零点不足 10 分钟时显示明日节目单
     */
    private fun showTomorrowGuide() {
        // Tomorrow's midnight is built by formatting the date one day ahead and adding " 00:00",
        // then parsing it with the date-time pattern; a failed parse does nothing.
        val tomorrowTvGuide: String?
        val now = Date()
        val df = DateUtils.dateTimePattern
        val date = DateUtils.parse(
            "${DateUtils.format(DateUtils.addDays(now, 1), DateUtils.datePattern)}" +
                    " 00:00", df)
        if (null != date) {
            // Applies when under 600000 ms remain, e.g. at 23:55 only 300000 ms remain, so
            // tomorrow's guide is shown and scrolled to the top.
            if (date.time - now.time < 10 * 60 * 1000L) {
                val item = channelAdapter.getItem(currentIndex) as Xtr
                tomorrowTvGuide = item.tomorrowTvGuide
                binding.tvGuide.text = tomorrowTvGuide
                binding.svGuide.smoothScrollTo(0, 0)
            }
        }

    }

    /**
     * 提供频道名称列表
     */
    fun getChannelNames(): List<String> {
        // Returns the backing list itself, typed read-only, so it reflects later changes to it.
        return channelNames
    }

    fun hasFocusInButtons(): Boolean = hasButtonFocus()

    fun isGuideFocused(): Boolean = binding.tvGuide.hasFocus()

    /**
     * True when any of the four buttons, hidden ones included, holds focus.
     */
    fun hasButtonFocus(): Boolean = (
            binding.btnResolution1.hasFocus() ||
                    binding.btnResolution2.hasFocus() ||
                    binding.btnResolution3.hasFocus() ||
                    binding.btnResolution4.hasFocus()
            )

    /**
     * 向下移动焦点
     *
     * 转换逻辑：
     * - 焦点不在列表、分辨率按钮和节目单上 → 频道列表
     * - 从分辨率按钮 → 节目单
     */
    fun onDpadDown() {
        // 如果当前焦点在列表、按钮或节目单上：
        if (binding.rvChannel.hasFocus() || hasFocusInButtons() || binding.tvGuide.hasFocus()) {
            // From the list or the guide nothing moves; only a focused button sends focus to the
            // guide, which is then scrolled to the current time.
            if (hasButtonFocus()) {
                binding.tvGuide.requestFocus()
                scrollGuideToNow(binding.tvGuide.text.toString())
            }
        } else {
            binding.rvChannel.requestFocus()
        }
    }

    /**
     * 向上移动焦点
     *
     * 转换逻辑：
     * - 从节目单 → 频道列表
     * - 从第一个分辨率按钮 → 频道列表
     * - 从其他分辨率按钮 → 上一个分辨率按钮
     */
    fun onDpadUp() {
        // Focus on the guide or on the first button goes back to the list; any other button moves
        // to the button before it.
        if (binding.tvGuide.hasFocus()) {
            binding.rvChannel.requestFocus()
        } else {
            val buttonIndex = findFocusedButtonIndex()
            if (buttonIndex == 0) {
                binding.rvChannel.requestFocus()
            } else {
                val prev = buttonIndex - 1
                updateButtonFocus(prev)
                requestButtonFocus(prev)
            }
        }
    }

    /**
     * 焦点移到下一个分辨率按钮（无按钮获焦时移到第一个）
     */
    fun moveToNextButton() {
        // A local variable that is a button index, not the channel position field.
        val currentIndex = findFocusedButtonIndex()
        val nextIndex = if (currentIndex == -1) 0 else currentIndex + 1
        // Stops at the last entry, e.g. with playlistSize 3 a focus on button 2 gives 3 and
        // nothing moves.
        if (nextIndex >= playlistSize) return
        updateButtonFocus(nextIndex)
        requestButtonFocus(nextIndex)
    }

    /**
     * Lets callers mark a coming list scroll so the next idle state redraws the focus border.
     */
    fun setSuppressScroll(value: Boolean) {
        suppressScroll = value
    }

    /** 频道列表是否有焦点 */
    fun isListFocused(): Boolean {
        return binding.rvChannel.hasFocus()
    }

    /** 焦点在列表首项或分辨率按钮上时清除焦点，返回是否清除 */
    fun clearAllFocus(): Boolean {
        // && binds tighter than ||, so this means the list has focus on position 0, or any button
        // has focus.
        val hasFocus = (
                binding.rvChannel.hasFocus() && currentIndex == 0 || hasButtonFocus()
                )
        if (hasFocus) {
            binding.rvChannel.clearFocus()
            binding.btnResolution1.clearFocus()
            binding.btnResolution2.clearFocus()
            binding.btnResolution3.clearFocus()
            binding.btnResolution4.clearFocus()
        }
        return hasFocus
    }

    /**
     * True only while the list has focus and the current position is not the first.
     */
    fun canMoveUpInList(): Boolean = binding.rvChannel.hasFocus() && currentIndex > 0
}

/*
 * Runs a player screen: it creates and releases an ExoPlayer around the activity lifecycle, asks
 * PathManager for a media path on a worker thread, and calls the subclass's onChannelReady once
 * that path is stored in selectedPath. Subclasses supply the layout, intent check, listeners,
 * views, loading indicator and progress dialog, and start playback by calling preparePlayer with a
 * URL. Player errors and rapid center-key or control-visibility events all lead to
 * prepareChannelSwitch, which stops playback and fetches another path. Play-when-ready, item index
 * and position are saved on release and on error, then reused by the next preparePlayer call.
 * isGettingPath is shared between the UI thread and the worker thread and stops a second fetch
 * from starting while one is running.
 */
package org.dravenex.szmjtv.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Pair
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
import android.view.KeyEvent.KEYCODE_MEDIA_REWIND
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import channel.channelIndex
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Player.STATE_BUFFERING
import com.google.android.exoplayer2.Player.STATE_ENDED
import com.google.android.exoplayer2.Player.STATE_IDLE
import com.google.android.exoplayer2.Player.STATE_READY
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.util.ErrorMessageProvider
import com.google.android.exoplayer2.util.Util
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Job
import media.PlayerUtil
import model.SourceItem
import org.t401.szmjtv.R
import paths.ChannelPath
import paths.PathManager
import paths.PathUsage
import app.resources.SzzdHolder
import util.AppLogger
import util.FontScale
import util.PathUtil
import util.UrlBuilder
import util.showAlertDialog
import util.showToast

/**
 * Each show or hide of the control view reaches onVisibilityChange and counts as an event for
 * checkEvent.
 */
abstract class BaseActivity : AppCompatActivity(), StyledPlayerControlView.VisibilityListener {

    /**
     * Set by the subclass; initPlayer attaches the player to it and releasePlayer detaches it.
     */
    private var playerView: StyledPlayerView? = null
    /**
     * Non-null from initPlayer until releasePlayer. Subclasses can read it, but only this class
     * assigns it.
     */
    var player: ExoPlayer? = null
        private set

    /**
     * Hidden on the first STATE_READY and not shown again by this class.
     */
    private var shutterView: View? = null

    /**
     * These three values are the start state for the next preparePlayer call. savePlayerState and
     * restoreState fill them, and resetState clears them.
     */
    var playWhenReady = false
        private set
    var itemIndex = 0
        private set
    var position = 0L
        private set

    /**
     * Wall-clock time of the last back press that only showed the exit hint. The value 0 means no
     * hint has been shown yet.
     */
    private var lastBackPressTime = 0L

    /**
     * Counts TYPE_SOURCE errors. The first error retries the current path, and the second resets
     * the count and switches path.
     */
    private var retryCount = 0
    private var bufferingCount = 0

    /**
     * Written on the worker thread by fetchFinalPath. While it is null, initPlayer skips
     * onChannelReady and a failed fetch shows the exit dialog.
     */
    var selectedPath: ChannelPath? = null
        private set
    /**
     * This class never assigns it; onDestroy cancels whatever job it holds.
     */
    var timerJob: Job? = null

    /**
     * Volatile because fetchFinalPath clears it on the worker thread while prepareChannelSwitch
     * reads it on the UI thread.
     */
    @Volatile
    private var isGettingPath = false
    /**
     * The last non-blank path passed to preparePlayer. STATE_ENDED resolves it to build the URL
     * for the next channel.
     */
    private var path = ""

    /**
     * A copy of SzzdHolder.channels() taken when the activity is constructed. STATE_ENDED steps
     * through it using the shared channelIndex.
     */
    private var channelList = mutableListOf<SourceItem>().apply {
        addAll(SzzdHolder.channels())
    }

    @Volatile
    private var isPaused = true

    private var lastState = STATE_IDLE
    private var state = STATE_IDLE
    private var shutterVisible = true

    /**
     * Holds at most two timestamps in milliseconds of recent center presses or visibility changes;
     * see checkEvent.
     */
    private val eventTimestamps = ArrayList<Long>()

    /**
     * Selects the "using channel" toast (2) for the first successful fetch and the "switching to
     * channel" toast (0) for later fetches.
     */
    private var isFirstFetch = true

    /**
     * Copied from the last preparePlayer call. When true, STATE_ENDED moves on to the next channel
     * in channelList.
     */
    private var forceSwitch: Boolean = false

    fun setPlayerView(view: StyledPlayerView?) {
        playerView = view
    }

    fun setShutter(view: View?) {
        shutterView = view
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(FontScale.wrapContext(newBase))
    }

    /**
     * Every resource lookup goes through FontScale, which is why reading resources in
     * onConfigurationChanged reapplies the scaling.
     */
    override fun getResources(): Resources {
        return super.getResources().let {
            FontScale.adjustResources(this, it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is set before checkIntentData, so a subclass that rejects the intent still has
        // its layout in place.
        setContentView(createContentView())

        // A rejected intent skips restoring state and initialising the player, and no path fetch
        // starts.
        if (!checkIntentData()) {
            return
        }

        // restoreState runs before initPlayer so the new player receives the saved playWhenReady.
        // selectedPath is still null at this point, so initPlayer does not call onChannelReady,
        // and prepareChannelSwitch starts the first fetch.
        restoreState(savedInstanceState)
        initListeners()
        initPlayer()
        initViews()

        prepareChannelSwitch()
    }

    abstract fun createContentView(): View
    abstract fun checkIntentData(): Boolean

    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // 恢复播放器状态
            playWhenReady = savedInstanceState.getBoolean(autoPlayKey)
            itemIndex = savedInstanceState.getInt(itemIndexKey)
            position = savedInstanceState.getLong(positionKey)
        } else {
            resetState()
        }
    }

    abstract fun initListeners()
    abstract fun initViews()


    /*
     * 当下一个 Channel 路径准备好之后的操作
     */
    abstract fun onChannelReady()

    /**
     * Releases the current player and clears the start position, so the next initPlayer starts the
     * stream at its default position. The selected path is kept, and no new fetch is started.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        releasePlayer()
        resetState()

        setIntent(intent)
    }

    /**
     * On API above 23 the player lives from onStart to onStop. On API 23 and below it lives from
     * onResume to onPause.
     */
    override fun onStart() {
        super.onStart()
        if (Util.SDK_INT > 23) {
            initPlayer()
            playerView?.onResume()
        }
    }

    public override fun onResume() {
        isPaused = false
        super.onResume()

        // Also rebuilds the player on newer APIs when none exists, for example after onNewIntent
        // released it. Because initPlayer calls onChannelReady whenever a path is selected, each
        // rebuild restarts playback through the subclass.
        if (Util.SDK_INT <= 23 || player == null) {
            initPlayer()
            playerView?.onResume()
        }
    }

    override fun onPause() {
        isPaused = true
        super.onPause()
        if (Util.SDK_INT <= 23) {
            playerView?.onPause()
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            playerView?.onPause()
            releasePlayer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        this.timerJob?.cancel()

        player = null
        shutterView = null
        releasePlayer()
    }

    /**
     * A press more than 2000 ms after the last hint shows the hint again. For example, presses at
     * t=0 and t=1500 close the screen, but presses at t=0 and t=2500 show the hint twice.
     */
    override fun onBackPressed() {
        val currentTimestamp = System.currentTimeMillis()
        if (currentTimestamp - lastBackPressTime > 2000) { // 2秒内未再按一次
            showToast(1, "再按一次返回键退出播放窗口！")
            lastBackPressTime = System.currentTimeMillis() // 更新上次按键时间
        } else { // 2秒内再次按下时退出
            this.finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        newConfig.apply {
            if (this.fontScale != 1f) {
                // 重新获取资源，以便重新应用字体缩放的调整
                this@BaseActivity.resources
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    private fun prepareChannelSwitch() {
        // Returns at once while a fetch is running, so repeated errors during a fetch do not
        // stack.
        if (isGettingPath) return

        AppLogger.d("prepareToGetPath -> 准备切换通道, isGettingPath = $isGettingPath")
        // Stopping is posted to the UI thread because ExoPlayer must be used from the thread it
        // was built on.
        runOnUiThread {
            player?.stop()
        }
        showProgressDialog(0, "*正在获取通道...")
        if (!isGettingPath) {
            // The flag is set before the thread starts, and fetchFinalPath clears it whatever the
            // outcome.
            isGettingPath = true
            fetchFinalPathAsync()
        }
    }

    /**
     * @param forceSwitch 播放结束时是否切换到下一个通道
     */
    fun preparePlayer(url: String, path: String = "", forceSwitch: Boolean = false) {
        // A blank path keeps the previous one. When itemIndex is C.INDEX_UNSET (after resetState),
        // setMediaItem resets the position to the default. Otherwise the player seeks to the saved
        // index and position, and setMediaItem keeps that position. Nothing happens while player
        // is null.
        this.forceSwitch = forceSwitch
        if (path.isNotBlank())
            this.path = path
        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        val haveStartPosition = itemIndex != C.INDEX_UNSET
        player?.apply {
            if (haveStartPosition) {
                this.seekTo(itemIndex, position)
            }
            this.setMediaItem(mediaItem, !haveStartPosition)
            this.prepare()
        }
    }

    abstract fun setLoading(loading: Boolean)

    /**
     * Builds a player only when none exists, copying the saved playWhenReady into it. Then,
     * whenever a path has been selected, it hands control to onChannelReady, even if the player
     * already existed.
     */
    fun initPlayer() {
        if (player == null) {
            val renderersFactory = PlayerUtil.buildRenderersFactory(this, false)
            val mediaSFactory = PlayerUtil.buildMediaSourceFactory(this)
            val trackSelector = DefaultTrackSelector(this)

            player = ExoPlayer.Builder(this)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(mediaSFactory)
                .setTrackSelector(trackSelector).build()
                .apply {
                    addListener(PlayerListener())
                    setAudioAttributes(AudioAttributes.DEFAULT, true)
                    playWhenReady = this@BaseActivity.playWhenReady
                }
            playerView?.setPlayer(player)
        }
        if (selectedPath == null) return
        onChannelReady()
    }

    /**
     * 释放播放器
     */
    private fun releasePlayer() {
        // State must be saved first, because it is read from the player that is about to be
        // released.
        savePlayerState()

        player?.stop()
        player?.release()
        player = null
        playerView?.setPlayer(null)
    }

    /*
     * 显示 获取通道 或 使用通道 时的进度对话框
     */
    abstract fun showProgressDialog(what: Int, msg: String = "")

    /**
     * 保存播放器的状态
     */
    fun savePlayerState() {
        player?.let {
            playWhenReady = it.playWhenReady
            itemIndex = it.currentMediaItemIndex
            // Negative positions are clamped to 0. For example, C.TIME_UNSET or -5 both become 0.
            position = max(0, it.contentPosition.toInt()).toLong()
        }
    }

    /**
     * 重置播放器的起始状态
     */
    fun resetState() {
        // With itemIndex unset, the next preparePlayer starts at the default position and plays as
        // soon as it is ready.
        playWhenReady = true
        itemIndex = C.INDEX_UNSET
        position = C.TIME_UNSET
    }

    private fun dispatchError() {
        // Errors that arrive while the activity is finishing are ignored. Otherwise a new path is
        // fetched.
        if (isFinishing) return
        AppLogger.d("dispatchOnError...")

        prepareChannelSwitch()
    }

    private fun handleFetchResult(what: Int) {
        // Called from the worker thread, so the dialog is posted to the UI thread.
        runOnUiThread {
            showNoChannelDialog(what, this)
        }
    }

    private fun fetchFinalPathAsync() {
        AppLogger.d("fetchOneFinalPath[$isFirstFetch]....")
        Thread {
            fetchFinalPath(this)
        }.start()
    }

    private fun updateProgressMessage(
        what: Int,
        selectedPath: ChannelPath?,
        activity: BaseActivity,
        msg: String
    ) {
        // Code 0 announces a switch and code 2 announces use of the named path; both show nothing
        // when the path is null. Code 1 shows msg with focus. Any other code shows nothing.
        when (what) {
            0 -> {
                selectedPath?.let {
                    activity.showToast(
                        "...切换至通道" + it.name + "[" + it.label + "]...",
                        forceFocus = false
                    )
                }
            }

            1 -> activity.showToast(msg, forceFocus = true)
            2 -> selectedPath?.let {
                activity.showToast(
                    "...使用通道" + it.name + "[" + it.label + "]...",
                    forceFocus = false
                )
            }
        }
    }

    abstract fun onTimelineChanged(timeline: Timeline, reason: Int)

    fun onPlaybackStateChanged(playbackState: Int) {
        if (isFinishing) return
        lastState = state
        state = playbackState
        when (playbackState) {
            STATE_IDLE -> {
                AppLogger.d("EVV: onExoPlayerStateChanged = STATE_IDLE")
                setLoading(loading = false)
            }

            STATE_BUFFERING -> {
                AppLogger.d("EVV: onExoPlayerStateChanged = STATE_BUFFERING")
                // Counted here and reset after each successful fetch.
                bufferingCount++
                setLoading(loading = true)
            }

            STATE_READY -> {
                AppLogger.d("EVV: onExoPlayerStateChanged = STATE_READY")
                setLoading(loading = false)
                if (shutterVisible) {
                    shutterView?.visibility = View.GONE
                    shutterVisible = false
                }
            }

            STATE_ENDED -> {
                // This branch increments the shared channelIndex. With three channels and index 2,
                // the index becomes 3 and the method returns without preparing a stream or
                // logging. Otherwise it builds the next channel's URL from the resolved path and
                // keeps forceSwitch set, so each ended stream chains to the next one.
                if (forceSwitch) {
                    channelIndex = channelIndex + 1
                    if (channelList.size <= channelIndex)
                        return
                    preparePlayer(
                        UrlBuilder.build(
                            path = PathUtil.resolve(path),
                            host = channelList[channelIndex].host
                        ), forceSwitch = true
                    )
                }
                AppLogger.d("EVV: onExoPlayerStateChanged = STATE_ENDED")
            }
        }
    }

    fun handlePlayerError(e: ExoPlaybackException) {
        if (isFinishing) return
        // Renderer and unexpected errors are logged and then lead to a path switch. Source errors
        // retry once first. Any other type is ignored.
        when (e.type) {
            ExoPlaybackException.TYPE_RENDERER -> AppLogger.d(
                "EVV: onExoPlayerPlayerError = TYPE_RENDERER -> [e.getMessage() = " + e.message
                        + ", e.getRendererException()= " + e.rendererException.message + "]"
            )

            ExoPlaybackException.TYPE_SOURCE -> {
                AppLogger.d(
                    "EVV: onExoPlayerPlayerError = TYPE_SOURCE -> [e.getMessage() = " + e.message
                            + ", e.getSourceException()= " + e.sourceException.message + "]"
                )
                retryCount++
                if (retryCount <= 1) {
                    AppLogger.d(
                        String.format(
                            Locale.getDefault(),
                            "EVV: 正在做第%d次加载努力，请稍候...", retryCount
                        )
                    )
                    showToast(1, String.format(Locale.getDefault(), "正在加载...", retryCount))
                    onChannelReady()
                    return
                } else {
                    retryCount = 0
                }
            }

            ExoPlaybackException.TYPE_UNEXPECTED -> AppLogger.d(
                "EVV: onExoPlayerPlayerError = TYPE_UNEXPECTED -> [e.getMessage() = " + e.message
                        + ", e.getUnexpectedException()= " + e.unexpectedException.message + "]"
            )

            else -> return
        }
        dispatchError()
    }

    /**
     * The default path is read on the calling thread when the call is made. Only the display is
     * posted to the UI thread.
     */
    fun showToast(what: Int, msg: String, selectedPath: ChannelPath? = SzzdHolder.currentPath()) {
        runOnUiThread {
            updateProgressMessage(what, selectedPath, this, msg)
        }
    }

    /**
     * Trace with gaps under 500 ms: t=0 gives [0], t=300 gives [0,300], and t=600 is 300 after the
     * second entry, so the list clears, playback stops and the path switches. A gap of at least
     * 500 ms starts the list again from that event.
     */
    fun checkEvent(mills: Long) {
        AppLogger.d("checkEvent: ${eventTimestamps.size}-------")
        when (eventTimestamps.size) {
            0 -> eventTimestamps.add(mills)
            1 -> {
                if (mills - eventTimestamps[0] >= 500) {
                    eventTimestamps.clear()
                }
                eventTimestamps.add(mills)
            }

            2 -> {
                if (mills - eventTimestamps[1] < 500) {
                    eventTimestamps.clear()
                    AppLogger.d("Switch path ...")
                    player?.stop()
                    dispatchError()
                } else {
                    eventTimestamps.clear()
                    eventTimestamps.add(mills)
                }
            }
        }
        AppLogger.d("checkEvent: ${eventTimestamps.size}=======")
    }

    override fun dispatchKeyEvent(ev: KeyEvent): Boolean {
        AppLogger.d("dispatchKeyEvent() getKeyCode()=${ev.keyCode}")
        var nEv: KeyEvent = ev
        when (ev.keyCode) {
            // Down presses are consumed and reach neither the activity nor the player view.
            KEYCODE_DPAD_DOWN -> return true
            KEYCODE_DPAD_LEFT -> {
                nEv = KeyEvent(ev.downTime, ev.eventTime, ev.action, KEYCODE_MEDIA_REWIND, 0)
            }

            KEYCODE_DPAD_RIGHT -> {
                nEv = KeyEvent(ev.downTime, ev.eventTime, ev.action, KEYCODE_MEDIA_FAST_FORWARD, 0)
            }

            // The down and up events of one press carry the same downTime. So one press fills both
            // slots, and a second press within 500 ms of that downTime triggers the switch.
            KEYCODE_DPAD_CENTER -> checkEvent(ev.downTime)
        }
        // Left and right are remapped to rewind and fast-forward with repeat count 0. The event
        // goes to the activity first and to the player view's media keys only if the activity did
        // not handle it.
        return super.dispatchKeyEvent(nEv) || playerView?.dispatchMediaKeyEvent(nEv) == true
    }

    override fun onVisibilityChange(visibility: Int) {
        AppLogger.d(" ==> onVisibilityChange $visibility...")
        // Uses the same uptime clock as KeyEvent.downTime, so visibility changes and center
        // presses can be mixed in one sequence.
        checkEvent(SystemClock.uptimeMillis())
    }

    /**
     * 播放器的事件监听器，用于处理播放器状态变化和错误事件。
     */
    inner class PlayerListener : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            this@BaseActivity.onTimelineChanged(timeline, reason)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            this@BaseActivity.onPlaybackStateChanged(playbackState)
        }

        override fun onPlayerError(error: PlaybackException) {
            // Behind the live window, playback restarts at the live edge and is not handled as an
            // error. Every other error saves state and goes to handlePlayerError.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                player?.seekToDefaultPosition()
                player?.prepare()
                return
            } else {
                savePlayerState()
            }
            // A PlaybackException that is not an ExoPlaybackException only saves state and does
            // not trigger a retry or a switch.
            if (error is ExoPlaybackException) {
                handlePlayerError(error)
            }
        }
    }

    inner class ErrorMessageMapper : ErrorMessageProvider<PlaybackException> {
        /**
         * For a decoder initialisation failure with no codec info, this reports a query failure, a
         * missing secure decoder, or a missing decoder for the MIME type. If codec info is
         * present, it reports that the named codec failed to start. Every other cause gets the
         * generic message.
         */
        override fun getErrorMessage(e: PlaybackException): Pair<Int, String> {
            var errorString: String = this@BaseActivity.getString(R.string.error_generic)
            val cause = e.cause
            if (cause is MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                val decoderInitializationException = cause
                if (decoderInitializationException.codecInfo == null) {
                    errorString = if (decoderInitializationException.cause is MediaCodecUtil.DecoderQueryException) {
                        this@BaseActivity.getString(R.string.error_querying_decoders)
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        this@BaseActivity.getString(
                            R.string.error_no_secure_decoder,
                            decoderInitializationException.mimeType
                        )
                    } else {
                        this@BaseActivity.getString(
                            R.string.error_no_decoder,
                            decoderInitializationException.mimeType
                        )
                    }
                } else {
                    errorString = this@BaseActivity.getString(
                        R.string.error_instantiating_decoder,
                        decoderInitializationException.codecInfo!!.name
                    )
                }
            }
            // Besides returning the message to the caller, this shows it at once as a toast.
            this@BaseActivity.showToast(errorString)
            return Pair.create(0, errorString)
        }
    }

    companion object {
        /**
         * Bundle keys read by restoreState.
         */
        val itemIndexKey = "item_index"
        val positionKey = "position"
        val autoPlayKey = "auto_play"

        /**
         * Runs on a worker thread, so onChannelReady and showProgressDialog are called off the UI
         * thread. The finally block always clears isGettingPath, even after an exception. An
         * exception is logged and then handled like a fetch that found no path.
         */
        private fun fetchFinalPath(activity: BaseActivity) {
            try {
                PathManager.let {
                    // Refreshes the manager before asking for a path, so each fetch works from
                    // updated data.
                    it.getInstance().refresh()

                    val oneFinalPath = it.getInstance().fetchFinalPath(PathUsage.FOR_MEDIA)
                    if (oneFinalPath != null) { // 能获取到，则播放
                        AppLogger.d("fetchOneFinalPath(): " + oneFinalPath.host + "....")
                        // A host equal to the "SRC_STOP" marker only closes the progress dialog.
                        // selectedPath keeps its old value and onChannelReady is not called.
                        if (oneFinalPath.host == "SRC_STOP") {
                            activity.showProgressDialog(1)
                            return
                        }
                        // The path is stored before the toast so the toast names the new path. The
                        // counters are reset so the new path gets its own source-error retry.
                        activity.selectedPath = oneFinalPath
                        AppLogger.d("获得了一个 path = " + oneFinalPath.seedStr)
                        activity.showProgressDialog(1)
                        activity.showToast(
                            if (activity.isFirstFetch) 2 else 0,
                            "",
                            activity.selectedPath
                        )
                        activity.isFirstFetch = false
                        activity.retryCount = 0
                        activity.bufferingCount = 0
                        activity.onChannelReady()
                    } else {
                        AppLogger.d("fetchOneFinalPath(): path = null")
                        activity.isGettingPath = false
                        activity.handleFetchResult(what = 0)
                    }
                }
            } catch (e: Exception) {
                AppLogger.e("MA", e.message.toString())
                activity.handleFetchResult(what = 0)
            } finally {
                activity.isGettingPath = false
            }
        }

        /**
         * Acts only for code 0 and only when no path has ever been selected. If an earlier path
         * exists, a failed fetch shows nothing and the old selection stays.
         */
        private fun showNoChannelDialog(what: Int, activity: BaseActivity) {
            if (what == 0) {
                if (activity.selectedPath == null) {
                    activity.showAlertDialog(
                        message = "未找到适合播放的通道。\n请选择“确定”退出，过一些时间再尝试！",
                        onConfirm = {
                            activity.finish()
                        }
                    )
                }
            }
        }
    }
}

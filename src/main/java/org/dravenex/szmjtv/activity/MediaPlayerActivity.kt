/*
 * Plays one video or audio item whose title, subtitle and relative path arrive as intent extras,
 * which newIntent builds. checkIntentData reads and checks those extras, and initListeners then
 * hands the player view and shutter to the base class and shows the title views only for audio.
 * When onChannelReady runs, it joins the selected host with the path, probes that URL off the main
 * thread, and then either prepares the player or shows a dialog that exits. For audio, a coroutine
 * started in initViews refreshes the title and artwork from the shared playlist every minute.
 */
package org.dravenex.szmjtv.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.Timeline
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random
import channel.IndexHolder
import data.PlaylistHolder
import model.PlaylistItem
import org.t401.szmjtv.R
import org.dravenex.szmjtv.databinding.ActivityPlayerMediaBinding
import util.AppLogger
import util.HostResolver
import util.NetworkUtil
import util.UrlBuilder
import util.showAlertDialog
import util.showToast

/**
 * 音视频播放器组件
 */
class MediaPlayerActivity : BaseActivity() {
    /**
     * Chosen by the caller through newIntent. AUDIO turns on the title views and the one-minute
     * refresh, and a missing extra falls back to VIDEO.
     */
    enum class MediaType {
        MEDIA_TYPE_VIDEO,
        MEDIA_TYPE_AUDIO,
    }

    private lateinit var binding: ActivityPlayerMediaBinding
    private val tag = "MediaPlayerActivity"
    private var items : MutableList<PlaylistItem> = mutableListOf() ///for Audio List
    private var mediaType: MediaType = MediaType.MEDIA_TYPE_VIDEO
    private var title: String = ""
    private var subtitle: String = ""
    private var url: String = ""
    private val artworks  = listOf(
        R.drawable.bg_media_01,
        R.drawable.bg_media_02,
        R.drawable.bg_media_03)

    /**
     * addAll copies the playlist's elements into this activity's own list when the object is
     * built, so later additions to the holder's list never reach updateInfo.
     */
    init {
        items.addAll(PlaylistHolder.playlist())
    }

    override fun onSaveInstanceState(
        outState: Bundle,
    ) {
        super.onSaveInstanceState(outState)
        // savePlayerState runs before the three fields are written into the bundle under the
        // base-class keys.
        this.savePlayerState()
        outState.putBoolean(autoPlayKey, this.playWhenReady)
        outState.putInt(itemIndexKey, this.itemIndex)
        outState.putLong(positionKey, this.position)
    }

    override fun createContentView(): View {
        binding = ActivityPlayerMediaBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun initViews() {
        // This relies on mediaType having already been read from the intent by checkIntentData.
        if(mediaType==MediaType.MEDIA_TYPE_AUDIO) {
            //Job interval 1 minute
            // The job is kept in timerJob, and updateInfo checks it before touching any view.
            timerJob = lifecycleScope.launch {
                    val timerDelay: Long = 1000*60        // 首次延时（毫秒）
                    val timerInterval: Long = 1000*60     // 计时间隔（毫秒）
                    delay(timerDelay)
                    // 当计时器到期时执行的操作
                    if (timerInterval <= 0L) {
                        this@MediaPlayerActivity.updateInfo()
                        return@launch
                    }
                    // The first refresh comes one minute after start and then once a minute after
                    // that. The loop ends only when lifecycleScope is cancelled as the activity is
                    // destroyed.
                    while (true) {
                        this@MediaPlayerActivity.updateInfo()
                        delay(timerInterval)
                    }
            }
        }
    }

    override fun checkIntentData(): Boolean {
        // An extra that is present is cast straight to MediaType, and a missing one gives VIDEO.
        mediaType = (intent?.getSerializableExtra("MEDIA_TYPE") ?: MediaType.MEDIA_TYPE_VIDEO) as MediaType
        title = intent?.getStringExtra("MEDIA_TITLE") ?: ""
        subtitle = intent?.getStringExtra("MEDIA_SUBTITLE") ?: ""
        url = intent?.getStringExtra("MEDIA_URL")?: ""
        // The subtitle may be empty, but the title and URL are required. On failure the activity
        // finishes and returns false, so resetState is skipped.
        if(title.isEmpty() || url.isEmpty()) {
            showToast("参数错误！")
            finish()
            return false
        }
        resetState()    //重置
        return true
    }

    override fun initListeners() {
        setPlayerView(binding.playerView)   //player 元件登记

        setShutter(binding.shutter)
        binding.playerView.setControllerAutoShow(false)     //控件显示/隐藏之自动控制。
        binding.playerView.setControllerVisibilityListener(this)
        //Exoplayer 错误消息转换, Apply default error message translation mapper (标准UI)
        binding.playerView.setErrorMessageProvider(ErrorMessageMapper())
        //焦点，监听过键后操作
        binding.playerView.requestFocus()

        //changeChannel, from shutter
        binding.shutter.setOnClickListener {
            AppLogger.d(" ==> shutter is clicked...")
            // The click's uptime timestamp is passed to checkEvent.
            checkEvent(SystemClock.uptimeMillis())
        }

        if(mediaType==MediaType.MEDIA_TYPE_AUDIO) {
            binding.titleView.visibility = View.VISIBLE
            binding.subtitleView.visibility = View.VISIBLE
            binding.titleView.text = title
            binding.subtitleView.text = subtitle
        } else {
            binding.titleView.visibility = View.GONE
            binding.subtitleView.visibility = View.GONE
        }
    }

    override fun onChannelReady() {
        setLoading(false)
        //进入播放栈时，执行播放操作
        lifecycleScope.launch(Dispatchers.Main) {
            val ch = selectedPath
            // With no selected path or no uri, nothing is played and only the loading view stays
            // hidden.
            if (ch == null) return@launch
            val uri = ch.uri
            if (uri == null) return@launch
            val host = HostResolver.resolve(uri)
            val path = url
            val playUrl = UrlBuilder.build(host = host, path = path)
            val slogan = "当前节目已不存在，无法播放！\n请选择“确定”退出。"
            AppLogger.d("MediaPlayer play url = " + playUrl)
            //check playUrl
            val result = async(Dispatchers.IO){
                NetworkUtil.checkUrl(playUrl, 1, 5000, true)
            }
            // On a failed probe, the overlay is hidden with what = 1, and confirming the dialog
            // finishes the activity.
            if(!result.await()) {
                showProgressDialog(1)
                runOnUiThread{
                    this@MediaPlayerActivity.showAlertDialog(message = slogan, onConfirm = {
                        finish()})
                }
                return@launch
            }
            //final playURL
            this@MediaPlayerActivity.preparePlayer(playUrl, path, true)
        }
    }

    override fun setLoading(loading: Boolean) {
        runOnUiThread {
            //Loading, for Exo
            binding.loadingView.visibility = if (loading) View.VISIBLE else View.GONE
        }
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
    }

    override fun showProgressDialog(what: Int, msg: String) {
        runOnUiThread {
            with(binding.loadingState) {
                // 0 shows the overlay with msg, and 1 hides it and clears the text. Any
                // other value changes nothing.
                when (what) {
                    0 -> {
                        loadingLayout.visibility = View.VISIBLE
                        loadingMessage.text = msg
                    }
                    1 -> {
                        loadingLayout.visibility = View.GONE
                        loadingMessage.text = ""
                    }
                }
            }
        }
    }

    /**
     * Audio List
     */
    private fun updateInfo() {
        // Views are touched only while the timer job that calls this method is still active.
        if(timerJob?.isActive==true) {
            val size = items.size
            val index = IndexHolder.currentIndex()
            // This guards against a shared index past the copied list. For example, with 3 items
            // and index 3 the text is left as it is, but the artwork still changes.
            if(size>index) {
                binding.titleView.text = items[index].title
                binding.subtitleView.text = items[index].subtitle
            }
            //背景图片
            val i = Random.nextInt(artworks.size)
            binding.playerView.defaultArtwork = ResourcesCompat.getDrawable(resources, artworks[i], theme)
            binding.shutter.background = ResourcesCompat.getDrawable(resources, artworks[i], theme)
        }
    }

    companion object {
        fun newIntent(
            context: Context,
            type: MediaType,
            title: String,
            subtitle: String,
            url: String) = Intent(context, MediaPlayerActivity::class.java).apply {
            // These keys must match the ones read in checkIntentData, and the enum travels as a
            // Serializable.
            putExtra("MEDIA_TYPE", type)
            putExtra("MEDIA_TITLE", title)
            putExtra("MEDIA_SUBTITLE", subtitle)
            putExtra("MEDIA_URL", url)
        }
    }
}

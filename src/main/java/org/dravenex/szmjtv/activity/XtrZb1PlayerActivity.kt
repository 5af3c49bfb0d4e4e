/*
 * Plays one channel at one resolution, named by intent extras, and shows the current and next
 * programme with a progress bar. checkIntentData checks the extras and finds the stream URL in
 * SzzdHolder.data's xtr entries. onChannelReady combines that URL with the encoded seedStr of
 * selectedPath and starts the player. Each timeline change runs refreshSchedule, which reads
 * today's and tomorrow's schedules, picks the current and next slots, works out barProgress and
 * writes them into the player's overlay views.
 */
package org.dravenex.szmjtv.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.exoplayer2.Timeline
import java.util.Date
import org.t401.szmjtv.R
import org.dravenex.szmjtv.bean.szzd.TimeTable
import org.dravenex.szmjtv.databinding.ActivityPlayerZb1Binding
import org.dravenex.szmjtv.databinding.LoadingStateBinding
import app.resources.SzzdHolder
import util.AppLogger
import util.DateUtils
import util.PathEncoder
import util.UrlHelper
import util.showToast

class XtrZb1PlayerActivity: BaseActivity() {

    private val TAG = "XtrZb1PlayerActivity"

    private var channel: String = ""
    private var resolution: String = ""
    /**
     * An empty string means not found; it is filled only by checkIntentData.
     */
    private var playUrl: String = ""

    private var currentProgram: TimeTable? = null
    private var nextProgram: TimeTable? = null
    /**
     * Progress in thousandths of the current slot, matching the SeekBar max set in initListeners.
     */
    private var barProgress = 0
    private lateinit var binding: ActivityPlayerZb1Binding

    companion object {
        const val XTR_CHANNEL = "XTR_CHANNEL"
        const val XTR_RESOLUTION = "XTR_RESOLUTION"

        /**
         * Writes the same keys that checkIntentData reads back.
         */
        fun createIntent(context: Context, channel: String, resolution: String) =
            Intent(context, XtrZb1PlayerActivity::class.java).apply {
                putExtra(XTR_CHANNEL, channel)
                putExtra(XTR_RESOLUTION, resolution)
            }
    }

    override fun createContentView(): View {
        binding = ActivityPlayerZb1Binding.inflate(layoutInflater)
        return binding.root
    }

    override fun initViews() {
    }

    /**
     * Missing or empty extras give an error, and so does a URL that cannot be found. On error it
     * shows a toast, finishes and returns false. resetState runs only on success.
     */
    override fun checkIntentData(): Boolean {
        channel = intent?.getStringExtra(XTR_CHANNEL) ?: ""
        resolution = intent?.getStringExtra(XTR_RESOLUTION) ?: ""

        // 检查参数
        val error =
            if (channel.isEmpty() || resolution.isEmpty()) "参数错误！"
            else {
                // The first xtr entry with a matching channel wins, then its first playlist item
                // named resolution, so later duplicates are never used.
                playUrl = SzzdHolder.data?.xtr?.firstOrNull { it.channel == channel }
                                          ?.playlist?.firstOrNull { it.name == resolution }?.url ?: ""
                if (playUrl.isEmpty()) "$channel 的 $resolution 連接不存在！" else ""
            }

        // 如果有错返回false
        if (error.isNotEmpty()) {
            showToast(error)
            finish(); return false
        }

        resetState()
        return true
    }

    override fun initListeners() {
        setPlayerView(binding.playerView)
        setShutter(binding.shutter)
        binding.playerView.setControllerAutoShow(false)
        binding.playerView.setControllerVisibilityListener(this)
        binding.playerView.setErrorMessageProvider(ErrorMessageMapper())
        binding.playerView.requestFocus()

        binding.shutter.setOnClickListener {
            AppLogger.log(" ==> shutter is clicked...")
            checkEvent(SystemClock.uptimeMillis())
        }

        binding.playerView.apply {
            findViewById<SeekBar>(R.id.videoProgress).max = 1000
            findViewById<TextView>(R.id.tvDisplayName).text = channel
        }
    }

    override fun onChannelReady() {
        // 播放源
        setLoading(false)

        runOnUiThread {
            // 选中的标识不为null
            selectedPath?.let {
                it.seedStr.let { path ->
                    UrlHelper.buildUrl(path = PathEncoder.encode(path)
                                        , remoteUrl = playUrl)?.let { url ->
                        AppLogger.log("XtrZb1Player play url = $url")
                        preparePlayer(url)
                    }
                }
            }
        }
    }

    /**
     * True shows the controls view and false removes it from layout (GONE).
     */
    override fun setLoading(loading: Boolean) {
        runOnUiThread {
            binding.controls.visibility = if (loading) View.VISIBLE else View.GONE
        }
    }

    // 0 ==> 显示加载信息, 1 ==> 隐藏加载信息
    override fun showProgressDialog(what: Int, msg: String) {
        runOnUiThread {
            val loading: LoadingStateBinding = binding.loadingState
            when(what) {
                0 -> {
                    loading.loadingLayout.visibility = View.VISIBLE
                    loading.loadingMessage.text = msg
                }
                1 -> {
                    loading.loadingLayout.visibility = View.GONE
                    loading.loadingMessage.text = ""
                }
            }
        }
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        refreshSchedule()
    }

    // 查找节目
    private fun findProgramIndex(t: String, schedule: List<TimeTable>): Int {
        for (i in schedule.indices)
            if (when(i) {
                    0 -> t >= schedule[i].time!! && (schedule.size == 1 || t < schedule[i+1].time!!)
                    else -> {
                        if (i < schedule.size-1) t >= schedule[i].time!! && t < schedule[i+1].time!!
                        else t >= schedule[i].time!!
                    }
            }) return i
        return -1
    }

    private fun updateProgressViews() {
        with(binding.playerView) {
            // 进度
            findViewById<SeekBar>(R.id.videoProgress)
                .progress = barProgress

            // 节目名称/下一节目
            findViewById<TextView>(R.id.tvProgramName).text = currentProgram?.title ?: ""
            // The prefix is shown even when there is no next programme.
            findViewById<TextView>(R.id.tvNextProgramName).text = "下一节目：${nextProgram?.title ?: ""}"
            findViewById<TextView>(R.id.tvCurrentTime).text = currentProgram?.time ?: ""
            findViewById<TextView>(R.id.tvEndTime).text = nextProgram?.time ?: ""
        }
    }

    /**
     * Dates are compared as strings, keeping entries from today to tomorrow inclusive. list[0] is
     * taken as today and list[1] as tomorrow, so this depends on the filtered order.
     */
    private fun refreshSchedule() {
        // 获取可用时间表
        val date1 = DateUtils.formatNow(DateUtils.dayPattern)
        val date2 = DateUtils.format(DateUtils
            .addDays(Date(), 1), DateUtils.dayPattern)
        val schedules = SzzdHolder.data?.xtr?.firstOrNull {
            it.channel == channel
        }?.schedules?.filter { it.date >= date1 && it.date <= date2} ?: emptyList()

        // 无数据...
        if (schedules.size < 2) {
            currentProgram = null
            nextProgram = null
            barProgress = 0

            val msg = "未获取到“$channel”的有效时间表！"
            showToast(msg)
            AppLogger.log(msg)
            return
        }

        val list = schedules.map { s -> s.schedule }.toList()
        println("list = \n${list.joinToString("\n")}\n")

        if (list.isEmpty()) return

        // 获取时间戳
        val currentDate = DateUtils.formatNow(DateUtils.datePattern)
        val nextDate = DateUtils.format(DateUtils
            .addDays(null, 1), DateUtils.datePattern)
        val now = DateUtils.formatNow(DateUtils.timePattern)
        var pos = findProgramIndex(now, list[0])
        // If now is before the first slot, the first slot is used.
        if (pos == -1) pos = 0

        // 当前节目
        currentProgram = list[0].getOrNull(pos)
        var timeParam1 = "$currentDate ${currentProgram?.time?:""}"

        // 下一节目
        var timeParam2 = ""
        // The last slot of today takes its next programme from tomorrow's first slot, dated
        // nextDate. Any other slot uses the following slot, dated currentDate.
        if (pos == list[0].size - 1) {
            nextProgram = list[1].getOrNull(0)
            timeParam2 = "$nextDate ${nextProgram?.time?:""}"
        } else {
            nextProgram = list[0].getOrNull(pos + 1)
            timeParam2 = "$currentDate ${nextProgram?.time?:""}"
        }

        // 时间毫秒值
        val dateTimePattern = DateUtils.dateTimePattern
        val timeMills1 = DateUtils.parse(timeParam1, dateTimePattern)?.time?:0L
        val timeMills2 = DateUtils.parse(timeParam2, dateTimePattern)?.time?:0L
        // For example, with current 12:00, next 13:00 and now 12:15, the result is
        // 1000*900000/3600000 = 250. Equal timestamps give 0, which avoids dividing by zero.
        barProgress = if (timeMills1 != timeMills2)
                        ((1000 * (Date().time - timeMills1) / (timeMills2 - timeMills1))).toInt()
                        else 0

        // 进度显示
        val msg = "time = $now, pos = $pos, title = [${currentProgram?.toTimeString()}"+
                ", ${nextProgram?.toTimeString()}]currentBarProgress = $barProgress"
        AppLogger.log(msg)

        // 视图控制
        updateProgressViews()
    }

    /**
     * The player fields are written only after savePlayerState has run, under the keys
     * autoPlayKey, itemIndexKey and positionKey.
     */
    override fun onSaveInstanceState(outState: Bundle)
        = super.onSaveInstanceState(outState).also {

        // 保存播放器状态
        savePlayerState()

        // 保存播放器状态
        outState.apply {
            putBoolean(autoPlayKey, playWhenReady)
            putInt(itemIndexKey, itemIndex)
            putLong(positionKey, position)
        }

    }
}

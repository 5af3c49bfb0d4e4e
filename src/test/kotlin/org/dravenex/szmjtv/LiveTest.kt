/*
 * Tests the live tab and XtrZb1PlayerActivity under Robolectric. The main activity lists channels,
 * shows the focused channel's resolutions on up to four buttons along with its guide, and
 * remembers the channel last chosen across a restart. The player reads the channel's schedules to
 * show the current and next programme and a progress bar. Several tests edit SzzdHolder.data after
 * the main activity has loaded it and before startPlayer, so only the player sees the altered
 * schedules.
 */
package org.dravenex.szmjtv

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.resources.SzzdHolder
import com.owen.tvrecyclerview.widget.TvRecyclerView
import java.time.LocalTime
import org.dravenex.szmjtv.activity.XtrZb1PlayerActivity
import org.dravenex.szmjtv.bean.szzd.TimeTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.t401.szmjtv.R
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @Test
    fun liveTabListsChannelsAndRemembersTheFavourite() {
        var main = TestApp.startMain()
        var activity = main.get()
        val list = activity.findViewById<TvRecyclerView>(R.id.rvChannel)
        val guide = activity.findViewById<TextView>(R.id.tvGuide)
        assertTrue(TestApp.runUntil { guide.text.isNotEmpty() })
        assertEquals(listOf("新唐人亚太台", "新唐人美东台", "新唐人中国台"),
            (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        // At start the visible buttons are the first channel's three resolutions.
        assertEquals(listOf("1080P", "720P", "480P"), buttons(activity))
        // Today's guide, tomorrow's in the last ten minutes of the day.
        assertTrue(guide.text.startsWith(if (nearMidnight()) "00:00 夜间新闻精选" else "00:00 新闻回顾\n03:00 晨间新闻"))

        // D-pad down into the list, down twice (focus), OK on the third channel.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(TestApp.runUntil { list.hasFocus() })
        list.getChildAt(1).requestFocus()
        // Focus alone, without a click, updates the buttons: the second channel has only two
        // resolutions.
        assertTrue(TestApp.runUntil { buttons(activity) == listOf("720P", "480P") })
        list.getChildAt(2).requestFocus()
        // The third channel fills all four buttons, and its guide starts with 00:00 夜读.
        assertTrue(TestApp.runUntil { buttons(activity).size == 4 && guide.text.startsWith("00:00 夜读") })
        list.getChildAt(2).performClick()
        // For the third channel the second button is 720P, as the intent extra below shows.
        activity.findViewById<View>(R.id.btnResolution2).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(XtrZb1PlayerActivity::class.java.name, started.component?.className)
        assertEquals("新唐人中国台", started.getStringExtra(XtrZb1PlayerActivity.XTR_CHANNEL))
        assertEquals("720P", started.getStringExtra(XtrZb1PlayerActivity.XTR_RESOLUTION))

        main.pause().stop().destroy()
        // A new main activity, started after the old one is destroyed, shows the third channel's
        // four buttons, so the click was remembered.
        main = TestApp.startMain()
        activity = main.get()
        assertTrue(TestApp.runUntil { buttons(activity) == listOf("1080P", "720P", "480P", "360P") })
    }

    @Test
    fun playerStreamsThroughThePathAndShowsNowAndNext() {
        TestApp.startMain()
        val titles = listOf("新闻回顾", "晨间新闻", "健康一点通", "文化采风", "午间新闻", "纪录片时间", "亚太新闻", "晚间新闻")
        val player = startPlayer("新唐人亚太台", "720P", "/r1/live/ntdap/720")
        val activity = player.get()
        assertTrue(TestApp.runUntil { nextName(activity).isNotEmpty() })
        // Eight programmes of three hours each: at 14:20, 14 / 3 = 4 gives 午间新闻 now and 纪录片时间
        // next; from 21:00, index 7 has no successor and the next name is 夜间新闻精选 from the
        // following day.
        val now = LocalTime.now().hour / 3
        assertEquals(titles[now], activity.findViewById<TextView>(R.id.tvProgramName).text.toString())
        assertEquals("下一节目：" + (titles.getOrNull(now + 1) ?: "夜间新闻精选"),
            nextName(activity))
        // The bar spans 0 to 1000, the same scale the last test uses for its expected value.
        assertTrue(activity.findViewById<SeekBar>(R.id.videoProgress).progress in 0..1000)
        // Leaving the screen keeps where playback stood.
        val state = Bundle().also { player.saveInstanceState(it) }
        assertTrue(state.containsKey("item_index") && state.containsKey("position"))
        player.pause().stop().destroy()
    }

    @Test
    fun aChannelChosenStraightAwayIsTheOneRemembered() {
        var main = TestApp.startMain()
        val list = main.get().findViewById<TvRecyclerView>(R.id.rvChannel)
        assertTrue(TestApp.runUntil { list.childCount == 3 && buttons(main.get()).size == 3 })
        list.getChildAt(1).performClick()
        main.pause().stop().destroy()
        main = TestApp.startMain()
        assertTrue(TestApp.runUntil { buttons(main.get()) == listOf("720P", "480P") })
    }

    @Test
    fun playerRefusesAMissingResolutionOrSchedule() {
        TestApp.startMain()
        // 新唐人亚太台 offers only 1080P, 720P and 480P, so 360P has no link: the player shows a toast
        // and finishes at once.
        val missing = Robolectric.buildActivity(XtrZb1PlayerActivity::class.java,
            XtrZb1PlayerActivity.createIntent(MyApp.appContext, "新唐人亚太台", "360P")).setup()
        assertTrue(ShadowToast.showedToast("新唐人亚太台 的 360P 連接不存在！"))
        assertTrue(missing.get().isFinishing)

        val data = SzzdHolder.data!!
        // 新唐人美东台 keeps only its first schedules entry, which the player rejects as having no valid
        // timetable.
        SzzdHolder.data = data.copy(xtr = data.xtr!!.map {
            if (it.channel == "新唐人美东台") it.copy(schedules = it.schedules!!.take(1)) else it
        })
        val player = startPlayer("新唐人美东台", "720P", "/r1/live/ntdusa/720")
        assertTrue(TestApp.runUntil { ShadowToast.showedToast("未获取到“新唐人美东台”的有效时间表！") })
        player.pause().stop().destroy()
    }

    @Test
    fun lastProgrammeOfTheDayIsFollowedByTomorrowsFirst() {
        TestApp.startMain()
        val data = SzzdHolder.data!!
        // 新唐人美东台's first schedules entry loses all its programmes, and 新唐人中国台's first entry
        // becomes a single programme at 00:00; other channels stay as loaded.
        SzzdHolder.data = data.copy(xtr = data.xtr!!.map { xtr ->
            if (xtr.channel == "新唐人美东台") xtr.copy(schedules = xtr.schedules!!.mapIndexed { i, s ->
                if (i == 0) s.copy(schedule = emptyList()) else s
            })
            else if (xtr.channel != "新唐人中国台") xtr
            else xtr.copy(schedules = xtr.schedules!!.mapIndexed { i, s ->
                if (i == 0) s.copy(schedule = listOf(TimeTable("00:00", "全天节目"))) else s
            })
        })
        val player = startPlayer("新唐人中国台", "480P", "/r1/live/ntdcn/480")
        val activity = player.get()
        assertTrue(TestApp.runUntil { nextName(activity).isNotEmpty() })
        assertEquals("全天节目", activity.findViewById<TextView>(R.id.tvProgramName).text.toString())
        // With one programme all day, the next one is 夜读, the first of the following day.
        assertEquals("下一节目：夜读", nextName(activity))
        // From today's 00:00 to tomorrow's 00:00: the share of the day gone by.
        val expected = LocalTime.now().toSecondOfDay() * 1000 / 86400
        assertTrue(Math.abs(activity.findViewById<SeekBar>(R.id.videoProgress).progress - expected) <= 2)
        player.pause().stop().destroy()

        // A day without programmes leaves the bar empty (a second player moves on to the next path).
        val empty = startPlayer("新唐人美东台", "720P", "/r2/live/ntdusa/720")
        assertTrue(TestApp.runUntil { empty.get().player?.currentTimeline?.isEmpty == false })
        // The extra wait gives the player time to fill the next-programme line before it is
        // checked as empty.
        TestApp.runUntil(300)
        assertEquals("下一节目：", nextName(empty.get()))
        empty.pause().stop().destroy()
    }

    /** The player the app's intent opens, once its stream request reached the stand-in. */
    private fun startPlayer(channel: String, resolution: String, stream: String): ActivityController<XtrZb1PlayerActivity> {
        // Taking the request count first means an earlier player's identical stream request cannot
        // satisfy the wait.
        val before = StandInServer.requests.size
        val player = Robolectric.buildActivity(XtrZb1PlayerActivity::class.java,
            XtrZb1PlayerActivity.createIntent(MyApp.appContext, channel, resolution)).setup()
        assertTrue(TestApp.runUntil { StandInServer.requests.drop(before).contains(stream) })
        return player
    }

    /**
     * Only visible buttons count, in id order, so the list length is the number of resolutions
     * shown.
     */
    private fun buttons(activity: android.app.Activity): List<String> =
        listOf(R.id.btnResolution1, R.id.btnResolution2, R.id.btnResolution3, R.id.btnResolution4)
            .map { activity.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    private fun nextName(activity: android.app.Activity) =
        activity.findViewById<TextView>(R.id.tvNextProgramName).text.toString()

    /**
     * 23:50:00 itself counts as near midnight, since the comparison is inclusive.
     */
    private fun nearMidnight() = LocalTime.now() >= LocalTime.of(23, 50)
}

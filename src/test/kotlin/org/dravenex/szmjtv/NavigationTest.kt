/*
 * Drives MainActivity's focus handling, its tab fragments, the back-key exit, memory and USB
 * handling, and the live player's path switching under Robolectric. press sends a key down, moves
 * focus itself when no view handled an arrow, sends the key up and idles the main looper, so each
 * assertion sees the settled result. openVideos switches to the video tab and returns its two
 * lists, along with the adapter position expected for the second category's first video. Several
 * tests call getFocusBorder, selectedPath and checkEvent directly on the activities.
 */
package org.dravenex.szmjtv

import android.content.ComponentCallbacks2
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.resources.SzzdHolder
import com.bumptech.glide.Glide
import com.owen.tvrecyclerview.widget.TvRecyclerView
import kotlin.math.abs
import org.dravenex.szmjtv.activity.MainActivity
import org.dravenex.szmjtv.activity.XtrZb1PlayerActivity
import org.dravenex.szmjtv.fragment.XtrZbFragment
import org.dravenex.szmjtv.fragment.ZxVideoFragment
import org.dravenex.szmjtv.tablayout.BaseTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.t401.szmjtv.R

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @Test
    fun keysMoveBetweenTheTabsAndTheParts() {
        val activity = TestApp.startMain().get()
        val tabs = activity.findViewById<BaseTabLayout>(R.id.tabLayout)
        val channels = activity.findViewById<RecyclerView>(R.id.rvChannel)
        tabs.focusTab(0)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        // One press down from the tabs lands on the first channel, adapter position 0.
        assertEquals(0, channels.getChildAdapterPosition(channels.focusedChild))
        val border = activity.getFocusBorder() as View
        // The border must be drawn larger than the focused item and centred on it within one
        // pixel, both measured in window coordinates by centre.
        assertTrue(TestApp.runUntil { border.isShown && border.width > channels.focusedChild.width })
        val (rx, ry) = centre(channels.focusedChild)
        val (bx, by) = centre(border)
        assertTrue(abs(rx - bx) <= 1 && abs(ry - by) <= 1)

        // Right and left walk the resolution buttons in order; left from the first button returns
        // to the channel list, and up from there reaches the tabs.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(R.id.btnResolution1, focus(activity)?.id)
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(R.id.btnResolution2, focus(activity)?.id)
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(R.id.btnResolution1, focus(activity)?.id)
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(channels.hasFocus())
        press(activity, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(tabs.hasFocus())

        // 真相视频: down enters the categories, right selects the category's first video.
        val (categories, videos, video) = openVideos(activity)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(categories.hasFocus())
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(1, categories.getChildAdapterPosition(categories.focusedChild))
        // The video list scrolls to the category; the user presses right once it has stopped.
        TestApp.runUntil { videos.scrollState == RecyclerView.SCROLL_STATE_IDLE && videos.findViewHolderForAdapterPosition(video) != null }
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(TestApp.runUntil { videos.hasFocus() })
        assertEquals(video, videos.getChildAdapterPosition(videos.focusedChild))
    }

    @Test
    fun theFourthButtonIsTheLastAndLeadsDownToTheGuide() {
        val activity = TestApp.startMain().get()
        val channels = activity.findViewById<RecyclerView>(R.id.rvChannel)
        // 新唐人中国台 gets a fifth resolution: the four buttons show the first four.
        val china = SzzdHolder.data!!.xtr!!.first { it.channel == "新唐人中国台" }
        (china.playlist as MutableList).add(china.playlist!![0])
        // The playlist was extended in place on the shared SzzdHolder.data, so the activity sees
        // five entries without reloading.
        activity.findViewById<BaseTabLayout>(R.id.tabLayout).focusTab(0)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        channels.getChildAt(2).requestFocus()
        // The short wait lets the focus change load the third channel's buttons before the
        // presses.
        TestApp.runUntil(300)
        // Five presses are more than there are buttons; focus must stay on the last one instead of
        // leaving the row.
        repeat(5) { press(activity, KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals(R.id.btnResolution4, focus(activity)?.id)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(R.id.tvGuide, focus(activity)?.id)
    }

    @Test
    fun theVideoListSelectsAndMarksAsTheKeysAsk() {
        val main = TestApp.startMain()
        val activity = main.get()
        val (categories, videos, video) = openVideos(activity)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        categories.getChildAt(1).requestFocus()
        categories.focusedChild.performClick()
        // Right while the video list still scrolls to the category: its first video once it stops.
        assertEquals(RecyclerView.SCROLL_STATE_SETTLING, videos.scrollState)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(TestApp.runUntil { videos.hasFocus() && videos.getChildAdapterPosition(videos.focusedChild) == video })

        // OK on the video, the list settles again: the chosen category stays marked.
        videos.focusedChild.performClick()
        // A one-pixel scroll makes the list go through another settle before the category's
        // activated state is checked.
        videos.smoothScrollBy(0, -1)
        assertTrue(TestApp.runUntil { videos.scrollState == RecyclerView.SCROLL_STATE_IDLE })
        assertTrue(categories.getChildAt(1).isActivated)
        // Back from the player, the focused video has its border again.
        val border = activity.getFocusBorder() as View
        // Pausing and resuming is how the test returns from the player.
        main.pause().resume()
        TestApp.runUntil(300)
        assertTrue(border.isShown)
    }

    @Test
    fun aTabChangeSwapsTheFragmentsCreatedOnce() {
        val activity = TestApp.startMain().get()
        val tabs = activity.findViewById<BaseTabLayout>(R.id.tabLayout)
        // At start only the live fragment exists.
        val live = activity.supportFragmentManager.fragments.single() as XtrZbFragment
        tabs.focusTab(1)
        TestApp.runUntil(300)
        val video = activity.supportFragmentManager.fragments.first { it is ZxVideoFragment }
        assertTrue(live.isHidden)
        assertFalse(video.isHidden)
        tabs.focusTab(0)
        TestApp.runUntil(300)
        tabs.focusTab(1)
        TestApp.runUntil(300)
        // Still two fragments and the same video instance: tab changes hide and show fragments
        // made once rather than building new ones.
        assertEquals(2, activity.supportFragmentManager.fragments.size)
        assertSame(video, activity.supportFragmentManager.fragments.first { it is ZxVideoFragment })
        assertTrue(live.isHidden)
        assertFalse(video.isHidden)
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val activity = TestApp.startMain().get()
        val toasts = ShadowToast.shownToastCount()
        activity.onBackPressed()
        assertEquals("再按一次返回键退出程序！", ShadowToast.getTextOfLatestToast())
        // 2.1 seconds pass, so the next back counts as a first press again: a second toast and no
        // exit.
        Thread.sleep(2100) // the rule reads the wall clock
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(toasts + 2, ShadowToast.shownToastCount())
        // This press comes within two seconds of the previous one and finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun usbConnectedExitsAndLowMemoryClearsGlide() {
        val activity = TestApp.startMain().get()
        // UI_HIDDEN alone only halves the pools: a small array stays unless the memory is cleared.
        val pool = Glide.get(activity).arrayPool
        val bytes = ByteArray(1024)
        pool.put(bytes)
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // A different array from getExact shows the pooled one was removed.
        assertNotSame(bytes, pool.getExact(1024, ByteArray::class.java))

        val usb = Intent("android.hardware.usb.action.USB_STATE")
        // A broadcast with connected false must leave the activity running; only connected true
        // makes it finish.
        activity.sendBroadcast(usb.putExtra("connected", false))
        TestApp.runUntil(300)
        assertFalse(activity.isFinishing)
        activity.sendBroadcast(usb.putExtra("connected", true))
        assertTrue(TestApp.runUntil(3000) { activity.isFinishing })
    }

    @Test
    fun threeQuickEventsSwitchThePlayerPath() {
        val main = TestApp.startMain().get()
        val player = Robolectric.buildActivity(
            XtrZb1PlayerActivity::class.java,
            XtrZb1PlayerActivity.createIntent(main, "新唐人亚太台", "720P")
        ).setup().get()
        val loading = player.findViewById<View>(R.id.loadingLayout)
        TestApp.runUntil { player.selectedPath != null && loading.visibility == View.GONE }
        val first = player.selectedPath
        // The base time is arbitrary; checkEvent takes explicit timestamps, so the test sets their
        // spacing without real waiting.
        val t = 1_000_000L
        // Four events within 800 ms leave the loading layout hidden; the fifth, 900 ms after the
        // first, shows it, and the player then settles on a different path.
        listOf(t, t + 100, t + 700, t + 800).forEach { player.checkEvent(it) }
        assertEquals(View.GONE, loading.visibility)
        player.checkEvent(t + 900)
        assertEquals(View.VISIBLE, loading.visibility)
        assertTrue(TestApp.runUntil { player.selectedPath != first && loading.visibility == View.GONE })
    }

    /** A key down and up as the device sends it; unhandled arrows move focus as the view root does. */
    private fun press(activity: MainActivity, code: Int) {
        val handled = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        val direction = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> 0
        }
        // Focus moves only when no view consumed the key down, and before the key up is sent.
        if (!handled && direction != 0) focus(activity)?.focusSearch(direction)?.requestFocus(direction)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens 真相视频: its category and video lists, and the second category's first video. */
    private fun openVideos(activity: MainActivity): Triple<TvRecyclerView, TvRecyclerView, Int> {
        activity.findViewById<BaseTabLayout>(R.id.tabLayout).focusTab(1)
        // A missing category list counts as zero children: the elvis result, not childCount alone,
        // is compared with 1.
        TestApp.runUntil { activity.findViewById<RecyclerView>(R.id.rvZxVideoCategory)?.childCount ?: 0 > 1 }
        // The second category's categoryId serves as the video list's adapter position for its
        // first video.
        val video = (activity.supportFragmentManager.fragments.first { it is ZxVideoFragment } as ZxVideoFragment)
            .categories[1].categoryId
        return Triple(activity.findViewById(R.id.rvZxVideoCategory), activity.findViewById(R.id.rvZxMedia), video)
    }

    private fun focus(activity: MainActivity): View? = activity.window.decorView.findFocus()

    private fun centre(v: View): Pair<Int, Int> {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        // Window coordinates of the view's centre; odd sizes round down by integer division.
        return (at[0] + v.width / 2) to (at[1] + v.height / 2)
    }
}

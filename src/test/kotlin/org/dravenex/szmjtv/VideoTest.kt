/*
 * Tests video browsing and playback. Tab index 1 must list the categories and their videos, and
 * D-pad moves must open `MediaPlayerActivity` with trimmed extras. The player must fetch the
 * selected path's host plus the relative URL and save its position. On source errors it retries
 * once on the same path, then switches to another path after that path's "/check" request. A video
 * the server lacks shows a dialog that finishes the player. `startVideo` builds the player from
 * `MediaPlayerActivity.newIntent`, and `texts` reads the rows that are laid out.
 */
package org.dravenex.szmjtv

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.resources.SzzdHolder
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackException
import com.owen.tvrecyclerview.widget.TvRecyclerView
import java.io.IOException
import org.dravenex.szmjtv.activity.MediaPlayerActivity
import org.dravenex.szmjtv.activity.MediaPlayerActivity.MediaType
import org.dravenex.szmjtv.tablayout.BaseTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.t401.szmjtv.R
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    @Test
    fun videoTabJumpsToTheCategoryAndOpensTheVideo() {
        val activity = TestApp.startMain().get()
        // The data may bring padded titles and urls: the player gets them trimmed.
        val data = SzzdHolder.data!!
        // Only the category at index 1 changes: its first item gets padded title and URL, and the
        // data-class `copy` keeps the rest.
        SzzdHolder.data = data.copy(videos = data.videos!!.mapIndexed { i, c ->
            if (i == 0) c else c.copy(items = listOf(c.items[0].copy(title = " 那年春天 ", url = " /media/v4.wav ")) + c.items.drop(1))
        })
        activity.findViewById<BaseTabLayout>(R.id.tabLayout).focusTab(1)
        // Two laid-out category rows means the tab has bound its data.
        assertTrue(TestApp.runUntil { activity.findViewById<RecyclerView>(R.id.rvZxVideoCategory)?.childCount == 2 })
        val categories = activity.findViewById<TvRecyclerView>(R.id.rvZxVideoCategory)
        val videos = activity.findViewById<TvRecyclerView>(R.id.rvZxMedia)
        assertEquals(listOf("历史真相", "纪录片"), texts(categories))
        // `itemCount` counts every video of every category, while `texts` only reads the rows laid
        // out.
        assertEquals(5, videos.adapter?.itemCount)
        assertEquals("真相故事 第一集", texts(videos).first())

        // D-pad down into the categories, down to the second, right into its first video, OK.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(TestApp.runUntil { categories.hasFocus() })
        categories.getChildAt(1).requestFocus()
        // Focusing a category scrolls the video list, so the test waits for the scroll to stop
        // before moving right.
        assertTrue(TestApp.runUntil { videos.scrollState == RecyclerView.SCROLL_STATE_IDLE })
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // Position 3 is the first video of the second category; that means the first category
        // holds positions 0–2, and the second holds 3–4 of the 5.
        assertTrue(TestApp.runUntil { videos.focusedChild?.let { videos.getChildAdapterPosition(it) } == 3 })
        videos.focusedChild.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MediaPlayerActivity::class.java.name, started.component?.className)
        assertEquals(MediaType.MEDIA_TYPE_VIDEO, started.getSerializableExtra("MEDIA_TYPE"))
        assertEquals("那年春天", started.getStringExtra("MEDIA_TITLE"))
        assertEquals("记忆与见证", started.getStringExtra("MEDIA_SUBTITLE"))
        assertEquals("/media/v4.wav", started.getStringExtra("MEDIA_URL"))
    }

    @Test
    fun videoPlayerPlaysTheSelectedHostPlusTheUrl() {
        TestApp.startMain()
        val before = StandInServer.requests.size
        val player = startVideo("/media/v1.wav")
        val activity = player.get()
        assertTrue(TestApp.runUntil { activity.player?.currentMediaItem != null })
        assertEquals("http://127.0.0.1:18765/media/v1.wav",
            activity.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Only requests made after startup are searched, so the file fetch must come from this
        // player.
        assertTrue(StandInServer.requests.drop(before).contains("/media/v1.wav"))
        assertNull(ShadowDialog.getLatestDialog())
        val state = Bundle().also { player.saveInstanceState(it) }
        // The saved state must hold both keys, so the player can resume at the same item and
        // position.
        assertTrue(state.containsKey("item_index") && state.containsKey("position"))
        player.pause().stop().destroy()
    }

    @Test
    fun sourceErrorsRetryThenMoveOnAndADeadVideoCloses() {
        TestApp.startMain()
        val player = startVideo("/media/v2.wav")
        val activity = player.get()
        assertTrue(TestApp.runUntil { activity.player?.currentMediaItem != null })
        val first = activity.selectedPath!!.seedStr
        // A lambda makes a new exception for each call, so the two error reports are separate
        // objects.
        val error = { ExoPlaybackException.createForSource(IOException(), PlaybackException.ERROR_CODE_IO_UNSPECIFIED) }
        var before = StandInServer.requests.size
        // The first source error must refetch the same URL on the same path, with a "正在加载..."
        // toast.
        activity.handlePlayerError(error())
        assertTrue(TestApp.runUntil { StandInServer.requests.drop(before).contains("/media/v2.wav") })
        assertTrue(ShadowToast.showedToast("正在加载..."))
        assertEquals(first, activity.selectedPath?.seedStr)
        before = StandInServer.requests.size
        activity.handlePlayerError(error())
        assertTrue(TestApp.runUntil { activity.selectedPath?.seedStr != first })
        assertTrue(StandInServer.requests.drop(before).contains(activity.selectedPath!!.seedStr.removePrefix("http://127.0.0.1:18765") + "/check"))
        player.pause().stop().destroy()

        // This URL names a file `StandInServer` is expected not to have, so the player shows the
        // "当前节目已不存在" dialog, and its positive button finishes the activity.
        val dead = startVideo("/media/none.wav")
        assertTrue(TestApp.runUntil { ShadowDialog.getLatestDialog() != null })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("当前节目已不存在"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(TestApp.runUntil { dead.get().isFinishing })
    }

    private fun startVideo(url: String): ActivityController<MediaPlayerActivity> =
        Robolectric.buildActivity(MediaPlayerActivity::class.java,
            MediaPlayerActivity.newIntent(MyApp.appContext, MediaType.MEDIA_TYPE_VIDEO, "真相故事", "", url)).setup()

    /**
     * The cast throws if a row is not a TextView.
     */
    private fun texts(list: RecyclerView) = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
}

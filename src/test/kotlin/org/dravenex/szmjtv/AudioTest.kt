/*
 * Runs the audio tab end to end under Robolectric. The main activity lists three audio items, and
 * a click starts MediaPlayerActivity with the audio media type. That activity, built from the
 * captured intent, shows the item's title and subtitle and fetches its file from StandInServer.
 * Changing IndexHolder.index and advancing the main looper by a minute then shows the player
 * picking up the new item and its artwork.
 */
package org.dravenex.szmjtv

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import channel.IndexHolder
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.time.Duration
import org.dravenex.szmjtv.activity.MediaPlayerActivity
import org.dravenex.szmjtv.activity.MediaPlayerActivity.MediaType
import org.dravenex.szmjtv.tablayout.BaseTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.t401.szmjtv.R
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @Test
    fun audioTabOpensThePlayerThatRefreshesEachMinute() {
        val main = TestApp.startMain().get()
        main.findViewById<BaseTabLayout>(R.id.tabLayout).focusTab(2)
        assertTrue(TestApp.runUntil { main.findViewById<RecyclerView>(R.id.rvZxAudio)?.childCount == 3 })
        val list = main.findViewById<RecyclerView>(R.id.rvZxAudio)
        assertEquals(listOf("明慧广播", "希望之声", "音乐时间"),
            (0 until 3).map { (list.getChildAt(it) as TextView).text.toString() })
        // Child 1 is the second entry, 希望之声; it is focused and then clicked, and its media request
        // is /media/a2.wav below.
        list.getChildAt(1).requestFocus()
        list.getChildAt(1).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(MediaPlayerActivity::class.java.name, started.component?.className)
        assertEquals(MediaType.MEDIA_TYPE_AUDIO, started.getSerializableExtra("MEDIA_TYPE"))

        // Only requests made after this point count, so the wav request must come from the player
        // built here.
        val before = StandInServer.requests.size
        val player = Robolectric.buildActivity(MediaPlayerActivity::class.java, started).setup()
        val activity = player.get()
        val title = activity.findViewById<TextView>(R.id.titleView)
        val subtitle = activity.findViewById<TextView>(R.id.subtitleView)
        assertEquals(View.VISIBLE, title.visibility)
        assertEquals(View.VISIBLE, subtitle.visibility)
        assertEquals("希望之声", title.text.toString())
        assertEquals("时事聚焦", subtitle.text.toString())
        assertTrue(TestApp.runUntil { StandInServer.requests.drop(before).contains("/media/a2.wav") })

        // The playlist has moved on to the third item: a minute later the player shows it.
        IndexHolder.index = 2
        // Moving the looper clock 60 seconds runs the delayed main-thread tasks that fall due in
        // that time, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(TestApp.runUntil(3000) { title.text.toString() == "音乐时间" })
        assertEquals("古典乐曲", subtitle.text.toString())
        val artworks = listOf(R.drawable.bg_media_01, R.drawable.bg_media_02, R.drawable.bg_media_03)
        // The test does not fix which of the three artworks is picked, only that it is one of
        // them.
        assertTrue(shadowOf(activity.findViewById<View>(R.id.shutter).background).createdFromResId in artworks)
        assertNotNull(activity.findViewById<StyledPlayerView>(R.id.playerView).defaultArtwork)
        player.pause().stop().destroy()
    }
}

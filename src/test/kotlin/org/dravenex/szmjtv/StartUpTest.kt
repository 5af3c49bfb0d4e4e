/*
 * Checks how the app starts. A normal start must reach six tabs, show `XtrZbFragment` and fetch
 * data from the r1 seed. `restartActivity` must relaunch `MainActivity` without killing the
 * process. A dead r1 seed must fall back to r2, and a start with every seed dead or no network
 * must end in an alert. Tests that build the activity themselves call `TestApp.reset` first, then
 * use `StandInServer.dead` or the connectivity shadow to break the start before `setup`.
 */
package org.dravenex.szmjtv

import android.content.Context
import android.net.ConnectivityManager
import android.os.Process
import androidx.appcompat.app.AlertDialog
import app.resources.SzzdHolder
import org.dravenex.szmjtv.activity.MainActivity
import org.dravenex.szmjtv.fragment.XtrZbFragment
import org.dravenex.szmjtv.tablayout.BaseTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.t401.szmjtv.R
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    @Test
    fun startUpReachesTheSixTabsWithTheData() {
        val activity = TestApp.startMain().get()
        val tabs = activity.findViewById<BaseTabLayout>(R.id.tabLayout)
        assertEquals(6, tabs.tabCount)
        // `single()` also fails if more than one fragment is attached, so exactly one fragment may
        // be present at start.
        assertTrue(activity.supportFragmentManager.fragments.single() is XtrZbFragment)
        assertTrue(SzzdHolder.isSzzdDataValid())
        assertTrue(StandInServer.requests.any { it.endsWith("/r1/szzd.json") })
    }

    @Test
    fun aRestartOpensTheScreenAgainAndKeepsTheProcess() {
        val main = TestApp.startMain()
        main.get().restartActivity()
        // Robolectric records the restart as a started-activity intent rather than running it, so
        // the test checks that intent's target.
        assertEquals(MainActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component?.className)
        main.pause().stop().destroy()
        // The process must still count as alive after the old screen is destroyed.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun aDeadFirstSeedGivesTheSecond() {
        TestApp.reset()
        StandInServer.dead("r1", true)
        val activity = Robolectric.buildActivity(org.dravenex.szmjtv.activity.MainActivity::class.java).setup().get()
        // The result is not asserted; if the data never arrives, the path check on the next line
        // fails instead.
        TestApp.runUntil { SzzdHolder.isSzzdDataValid() }
        // The seed string is `StandInServer`'s host and port followed by the seed name, so the
        // switch shows as "/r2" in place of "/r1".
        assertEquals("http://127.0.0.1:18765/r2", SzzdHolder.currentPath()?.seedStr)
        assertTrue(activity.findViewById<BaseTabLayout>(R.id.tabLayout) != null)
    }

    @Test
    fun noPathAtAllGivesTheAlert() {
        TestApp.reset()
        StandInServer.dead("r1", true)
        StandInServer.dead("r2", true)
        Robolectric.buildActivity(org.dravenex.szmjtv.activity.MainActivity::class.java).setup()
        assertTrue(TestApp.runUntil { ShadowDialog.getLatestDialog() != null })
        assertTrue(alertText().contains("未找到有效的通道"))
    }

    @Test
    fun noNetworkGivesTheAlert() {
        TestApp.reset()
        val cm = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is how the no-network case is set up. The shorter 3000 ms wait
        // suggests the alert should appear without any server round trip.
        shadowOf(cm).setActiveNetworkInfo(null)
        Robolectric.buildActivity(org.dravenex.szmjtv.activity.MainActivity::class.java).setup()
        assertTrue(TestApp.runUntil(3000) { ShadowDialog.getLatestDialog() != null })
        assertTrue(alertText().contains("没有网络连接"))
    }

    /**
     * A missing message view gives "", so `contains` fails cleanly. The cast throws if the latest
     * dialog is not an AlertDialog.
     */
    private fun alertText(): String =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<android.widget.TextView>(android.R.id.message)
            ?.text?.toString() ?: ""
}

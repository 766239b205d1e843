/*
 * Tests PipAdController.showPip, which puts an InAppPIPView holding a PlayerView over the
 * activity's decor view. Every test instance shows one pip in init and waits until the decor has a
 * width; the tests then send touches, press the mute and close buttons or call showPip again.
 * Outcomes are read from the click and impression callbacks, the queued WorkManager tags and the
 * requests the loopback server receives. The controller's tracker is a real WorkManagerTracker
 * that sends to that server.
 */
package com.ai.osmos

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.media3.ui.PlayerView
import androidx.work.WorkManager
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.internal.AdData
import com.ai.osmos.internal.AdMediaInfo
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.PipAdController
import com.ai.osmos.internal.WorkManagerTracker
import com.ai.osmos.internal.create
import com.ai.osmos.models.Ad
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PipAdTest {
    private val server = EventServer()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val url = "${server.url}/media/v.mp4"
    /**
     * The click URL is what the tap test expects onClicked to receive, and uclid u1 with eventId 7
     * is what the impression callback must report as "u1 7".
     */
    private val ad = AdData("a1", null, 0, null, null, null, null, AdMediaInfo(url, 90, 160, "video", null, null),
        null, "https://shop/click", uclid = "u1", eventId = 7)
    private val clicks = mutableListOf<String>()
    private val impressions = mutableListOf<String>()
    private val controller = PipAdController(CoroutineScope(Dispatchers.IO),
        WorkManagerTracker.create(activity, CoroutineScope(Dispatchers.IO), BannerAdConfig(clientId = "c", eventTrackingHost = server.url)))
    private val decor = activity.window.decorView as ViewGroup

    init {
        initWorkManager(activity)
        controller.showPip(activity, ad, "cli-1", 160, 90, Coordinates(30, 40), null, null, false,
            { clicks += it }, { payload, eventId -> impressions += "${payload.uclid} $eventId" }, null)
        // The pip is clamped inside its parent, so the decor must have been laid out before any
        // drag is checked.
        idleUntil { decor.width > 0 }
    }

    @After
    fun tearDown() = server.close()

    /**
     * A getter, so after a second showPip it returns the new view; !! fails once the controller
     * holds none.
     */
    private val pip get() = controller.pipView!!

    private fun queued(tag: String) = WorkManager.getInstance(activity).getWorkInfosByTag(tag).get().size

    /**
     * Events go straight to the pip with coordinates local to it; downTime 0 and metaState 0 are
     * enough for these checks.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        pip.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun showPipPutsAPlayingVideoOverlayOnTheActivity() {
        assertTrue(pip.parent === decor)
        val player = (pip.getChildAt(0) as PlayerView).player!!
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // playWhenReady means the video is set to start at once, without a tap.
        assertTrue(player.playWhenReady)
        assertEquals(listOf("u1 7"), impressions)
    }

    @Test
    fun tapCallsOnClickedAndQueuesAClick() {
        // Down then up 3 px and 2 px away: the test expects movement this small to count as a tap
        // and not as a drag.
        touch(MotionEvent.ACTION_DOWN, 50f, 50f)
        touch(MotionEvent.ACTION_UP, 53f, 52f)
        assertEquals(listOf("https://shop/click"), clicks)
        assertEquals(1, queued("ad_click_tracking"))
    }

    @Test
    fun muteTogglesTheVolumeAndReportsTheAction() {
        // The player is expected to start muted, at volume 0.
        val player = controller.player!!
        assertEquals(0f, player.volume)
        // The first press unmutes to 1 and reports unmute, and the second mutes back to 0 and
        // reports mute.
        for ((volume, action) in listOf(1f to "unmute", 0f to "mute")) {
            // Cleared each round so that single only sees this round's request.
            server.requests.clear()
            pip.muteButton.performClick()
            assertEquals(volume, player.volume)
            runQueuedWork(activity, "video_action_tracking")
            // The part checked begins at cli_ubid, so the client_id before it is not pinned down.
            assertTrue(server.requestsTo("/events/video_action").single().contains("cli_ubid=cli-1&uclid=u1&action_type=$action"))
        }
    }

    @Test
    fun closeRemovesTheOverlayAndReleasesThePlayer() {
        val view = pip
        val playerView = view.getChildAt(0) as PlayerView
        // Held before closing, since the session is expected to be gone from the controller
        // afterwards.
        val session = controller.adSession!!.adSession!!
        view.closeButton.performClick()
        assertEquals("finish", session.events.last())
        assertEquals(1, queued("omid_finish_tracking"))
        // After close the view is detached, the controller drops its player and the PlayerView no
        // longer holds one.
        assertNull(view.parent)
        assertNull(controller.player)
        assertNull(playerView.player)
    }

    @Test
    fun showPipAgainReplacesTheOverlayAndStartsTheNewSession() {
        val first = pip
        // Called again with no coordinates and no callbacks while the first pip is still showing.
        controller.showPip(activity, ad, "cli-1", 160, 90, null, null, null, false, null, null, null)
        assertNull(first.parent)
        assertTrue(pip.parent === decor)
        assertTrue("start" in controller.adSession!!.adSession!!.events)
    }

    @Test
    fun tapOnAPipViewWithoutAdDataQueuesNoClick() {
        val tapped = mutableListOf<Ad?>()
        // Built directly with no ad data: onClick is expected to get null and no click work to be
        // queued.
        InAppPIPView(activity, "cli-1", controller.adTracker, 90, 160, null, null, null, onClick = { tapped += it }).performClick()
        assertEquals(listOf<Ad?>(null), tapped)
        assertEquals(0, queued("ad_click_tracking"))
    }

    @Test
    fun dragIsKeptInsideTheParent() {
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        // A move far past the right edge and above the top is expected to clamp x to decor width
        // minus pip width and y to 0, without counting as a click.
        touch(MotionEvent.ACTION_MOVE, 100_000f, -500f)
        assertEquals((decor.width - pip.width).toFloat(), pip.x)
        assertEquals(0f, pip.y)
        assertTrue(clicks.isEmpty())
    }
}

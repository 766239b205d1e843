/*
 * Drives MultiAdCarouselView, which puts a RecyclerView as its first child and binds one holder
 * per ad in the "ad" list. The image test waits until both items are bound and decoded, then
 * expects one impression per item and one click after tapping an item. The video test scrolls away
 * and back to check rebinding, and an empty map is expected to hide the view at once.
 */
package com.ai.osmos

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.ai.osmos.ads.views.MultiAdCarouselView
import com.ai.osmos.internal.AdItem
import com.ai.osmos.internal.AdMediaInfo
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.VideoViewHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultiAdCarouselViewTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val server = EventServer()
    private val config = BannerAdConfig(clientId = "c", eventTrackingHost = server.url)

    @After
    fun tearDown() = server.close()

    /**
     * Each id gets its own media path and uclid u-$id, so two items count as two separate
     * impressions.
     */
    private fun item(id: String, type: String = "image") = AdItem(
        id, null, 0, null, null, null, null, "https://example.com/$id",
        AdMediaInfo("${server.url}/media/$id", 60, 100, type, null, null), uclid = "u-$id"
    )

    private fun show(adData: Map<String, Any>) =
        MultiAdCarouselView(activity, adData, 100, 60, 8, 0, "cli1", 0, null, config).also { activity.setContentView(it) }

    /**
     * as? gives null until the list has been added, so polling can call this safely.
     */
    private fun list(view: MultiAdCarouselView) = view.getChildAt(0) as? RecyclerView

    private fun tagged(tag: String) = WorkManager.getInstance(activity).getWorkInfosByTag(tag).get()

    @Test
    fun showsImageItemsAndReportsClick() {
        initWorkManager(activity)
        val view = show(mapOf("ad" to listOf(item("a"), item("b"))))
        // Both items must be laid out, and each item is a FrameLayout whose first child must be an
        // ImageView that already has its drawable.
        idleUntil {
            val rv = list(view)
            rv != null && rv.childCount == 2 &&
                (0..1).all { ((rv.getChildAt(it) as FrameLayout).getChildAt(0) as? ImageView)?.drawable != null }
        }
        assertEquals(2, tagged("impression_tracking").size)
        list(view)!!.getChildAt(1).performClick()
        assertEquals(1, tagged("ad_click_tracking").size)
    }

    @Test
    fun videoItemIsBoundWithPlayerViewAgainAfterScrollingBack() {
        val view = show(mapOf("ad" to List(4) { item("v$it", "video") }))
        // The elvis binds tighter than the comparison, so a missing list counts as zero children.
        idleUntil { list(view)?.childCount ?: 0 > 0 }
        val rv = list(view)!!
        // Scrolls 1000 px forward and back so that position 0 goes through binding again; the test
        // expects its PlayerView to hold a player afterwards.
        rv.scrollBy(1000, 0)
        rv.scrollBy(-1000, 0)
        // The cast fails if position 0 is not laid out or is not bound as a VideoViewHolder.
        val holder = rv.findViewHolderForAdapterPosition(0) as VideoViewHolder
        assertNotNull(holder.playerView!!.player)
    }

    @Test
    fun emptyMapShowsFallback() {
        // No waiting: the view is expected to be GONE straight after construction.
        assertEquals(View.GONE, show(emptyMap()).visibility)
    }
}

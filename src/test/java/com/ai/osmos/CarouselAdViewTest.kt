/*
 * Robolectric tests of CarouselAdView inside a real activity, using a local EventServer for the
 * media and events. Each test builds a CarouselAd from cards and a creative path, sets it as the
 * activity's content so the RecyclerView lays out, and waits with idleUntil. find searches the
 * view tree depth-first for the first view of a class. tagged reads the WorkManager work queued
 * under a tag.
 */
package com.ai.osmos

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.ai.osmos.ads.views.CarouselAdView
import com.ai.osmos.internal.AdMedia
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.CarouselAd
import com.ai.osmos.internal.CarouselAdElement
import com.ai.osmos.internal.CarouselMetadata
import com.ai.osmos.models.Ad
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarouselAdViewTest {
    /**
     * The activity is set up so that views attached to it can lay out and bind their items.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val server = EventServer()
    private val config = BannerAdConfig(clientId = "c", eventTrackingHost = server.url)

    @After
    fun tearDown() = server.close()

    /**
     * Each card is 100x60 and an image by default. Its click URL ends with the card's name, so the
     * test can tell which card was clicked.
     */
    private fun card(name: String, type: String = "image") =
        CarouselAdElement(AdMedia("${server.url}/media/$name", 100, 60, type), "https://example.com/$name")

    /**
     * The view is made the content view so that the RecyclerView lays out its cards.
     */
    private fun show(crt: String, vararg cards: CarouselAdElement, labelText: String? = null, onClick: ((Ad) -> Unit)? = null) =
        CarouselAdView(
            activity, mapOf("ad" to CarouselAd(crt, "u1", cards.toList(), CarouselMetadata("cli1"))), 100, 60,
            config = config, labelText = labelText, itemClickedListener = onClick
        ).also { activity.setContentView(it) }

    /**
     * The list is expected as the first child, and the result is null when it is not a
     * RecyclerView.
     */
    private fun list(view: CarouselAdView) = view.getChildAt(0) as? RecyclerView

    /**
     * Checks the view itself first, then its children in order, and returns the first match.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }

    private fun tagged(tag: String) = WorkManager.getInstance(activity).getWorkInfosByTag(tag).get()

    @Test
    fun showsCardsReportsImpressionAndClick() {
        // WorkManager is set up first so that the impression and click work can be queued.
        initWorkManager(activity)
        val clicked = mutableListOf<Ad>()
        val view = show("osmos_sdk/carousel/v2/c", card("a.png"), card("b.png")) { clicked += it }
        // Waits until both cards are bound and each ImageView has a drawable.
        idleUntil {
            val rv = list(view)
            rv != null && rv.childCount == 2 &&
                (0..1).all { find(rv.getChildAt(it), ImageView::class.java)?.drawable != null }
        }
        // At least one impression is queued once the cards show.
        assertTrue(tagged("impression_tracking").isNotEmpty())
        list(view)!!.getChildAt(0).performClick()
        // Tapping the first card passes the host an Ad holding that card's click URL.
        assertEquals("https://example.com/a.png", clicked.single().clickUrl)
        // The tap also queues exactly one click work item.
        assertEquals(1, tagged("ad_click_tracking").size)
    }

    @Test
    fun nonCarouselPathShowsFallback() {
        // An image creative path is not a carousel, so the view is hidden and has no children.
        val view = show("osmos_sdk/image/v1/c", card("a.png"))
        idleUntil { view.visibility == View.GONE }
        assertEquals(0, view.childCount)
    }

    @Test
    fun videoCardGetsPlayerView() {
        val view = show("osmos_sdk/carousel/v1/c", card("v.mp4", "video"))
        // A video card is shown in a PlayerView with a player attached.
        idleUntil { list(view)?.getChildAt(0)?.let { find(it, PlayerView::class.java)?.player } != null }
    }

    @Test
    fun labelIsAddedWhenLabelTextIsSet() {
        val view = show("osmos_sdk/carousel/v1/c", card("a.png"), labelText = "Sponsored")
        // With labelText set, the first card shows a TextView with that text.
        idleUntil { list(view)?.getChildAt(0)?.let { find(it, TextView::class.java)?.text } == "Sponsored" }
    }
}

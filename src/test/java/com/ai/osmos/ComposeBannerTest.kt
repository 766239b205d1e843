/*
 * Renders BannerAdView inside a ComposeView on a Robolectric activity and checks what lands in the
 * Android view tree and the Compose semantics tree. Each test builds one ad, passes it to show,
 * which composes, attaches and drains the main looper, and then flattens views or semantics nodes
 * to find the image, player or text. Images come from the loopback EventServer, so image checks
 * first wait for the drawable, and the server's request list shows whether anything was fetched at
 * all. JUnit makes a new instance per test, so each test gets its own activity, ComposeView and
 * server.
 */
package com.ai.osmos

import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.ui.PlayerView
import com.ai.osmos.internal.AdContent
import com.ai.osmos.internal.AdEventInfo
import com.ai.osmos.internal.AdMedia
import com.ai.osmos.internal.AdMediaInfo
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.BannerAdView
import com.ai.osmos.internal.ImageAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposeBannerTest {
    private val server = EventServer()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val composeView = ComposeView(activity)

    @After
    fun tearDown() = server.close()

    /**
     * Content is set before the view is attached, and the looper is drained afterwards so that
     * composition, layout and the first posted work have run before any assertion.
     */
    private fun show(ad: AdContent, width: Int?, height: Int?, text: String?) {
        composeView.setContent {
            BannerAdView(activity, mapOf("ad" to ad), width, height, text, 12, null, null, null, null,
                BannerAdConfig(clientId = "c", eventTrackingHost = server.url))
        }
        activity.setContentView(composeView)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Flattens the view tree depth first with the root first, so a FrameLayout holding one
     * ImageView gives [frame, image], and a plain View gives just itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Same pre-order walk over semantics nodes; it is fed the unmerged tree, so a text node stays
     * its own node instead of being folded into its parent.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    @Test
    fun imageAdShowsTheImageAtTheCappedSizeWithTheTextOverIt() {
        val media = AdMediaInfo("${server.url}/media/a.png", 50, 400, "image", null, null)
        // A width of 5000 is asked for, and the test expects it capped to the screen width, while
        // the height follows the 50 given to AdMediaInfo, in dp.
        show(ImageAd("a1", null, 0, null, null, null, null, media, null, "osmos_sdk/image/v1/x", "u1"), 5000, null, "Sale")
        val image = views(composeView).filterIsInstance<ImageView>().single()
        // The drawable is set only after the PNG has downloaded from the server, so a single idle
        // is not enough here.
        idleUntil { image.drawable != null }
        val density = activity.resources.displayMetrics.density
        // Screen width in dp is taken from the system metrics and turned back into pixels with the
        // activity density, truncating each time: 720 px at density 2 gives 360 dp, then 720 px
        // again.
        val screenWidth = (android.content.res.Resources.getSystem().displayMetrics.let { it.widthPixels / it.density }).toInt()
        assertEquals((screenWidth * density).toInt(), image.width)
        assertEquals((50 * density).toInt(), image.height)
        val root = (composeView.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode
        // single fails unless exactly one node carries the text "Sale".
        val text = nodes(root).single { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Sale" }
        val imageRect = Rect().also { image.getGlobalVisibleRect(it) }
        val b = text.boundsInWindow
        // The text's bounds, truncated to whole pixels, must lie entirely inside the image's
        // visible rectangle, which is what places the text over the image.
        assertTrue(imageRect.contains(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt()))
    }

    @Test
    fun videoAdGivesAPlayerViewHoldingTheUrl() {
        val url = "${server.url}/media/v.mp4"
        show(AdEventInfo("v1", "osmos_sdk/video/v1/x", AdMedia(url, 300, 200, "video"), "u2"), null, null, null)
        // Both single and the !! fail the test if there is no PlayerView or it has no player
        // attached.
        val player = views(composeView).filterIsInstance<PlayerView>().single().player!!
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun unsupportedCreativePathRendersNoAd() {
        val media = AdMediaInfo("${server.url}/media/a.png", 50, 400, "image", null, null)
        // Same image media as the first test, but under an html creative path.
        show(ImageAd("a2", null, 0, null, null, null, null, media, null, "osmos_sdk/html/v1/x", "u3"), null, null, "Sale")
        val shown = views(composeView)
        assertTrue(shown.none { it is ImageView || it is PlayerView })
        // EventServer records /media/ fetches too, so an empty list means neither the image was
        // downloaded nor any event was sent.
        assertTrue(server.requests.isEmpty())
    }
}

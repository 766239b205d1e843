/*
 * Drives InterstitialAdView, which shows its creative in a dialog as soon as it is constructed;
 * tests find that dialog through Robolectric's ShadowDialog and the creative view by its
 * "<id>-<creative path>" tag. Errors land in an ErrorCodes list, and impressions and clicks are
 * checked by counting WorkManager work under their tags. The failure cases expect exactly one
 * error code and the view itself set to GONE.
 */
package com.ai.osmos

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.media3.ui.PlayerView
import androidx.work.WorkManager
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.internal.AdItem
import com.ai.osmos.internal.AdMediaInfo
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.ErrorCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InterstitialAdViewTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val server = EventServer()
    private val errors = ErrorCodes()

    @After
    fun tearDown() = server.close()

    /**
     * Building the view is all it takes to show it; it is never added to the activity's layout.
     */
    private fun show(ad: Any?) = InterstitialAdView(
        activity, mapOf("ad" to ad), 300, 200, null, null, "ubid-1", 0,
        errorCallback = errors,
        config = BannerAdConfig(clientId = "c", eventTrackingHost = server.url)
    )

    /**
     * Every item has id a1, which the a1-$crt tag lookup in shown relies on, and its media URL
     * ends in the type, so the video test can expect /media/video.
     */
    private fun item(crt: String, type: String) =
        AdItem("a1", null, 0, null, null, null, null, null, AdMediaInfo("${server.url}/media/$type", 200, 300, type, null, null), crt, "u1")

    /** The creative's view in the showing dialog, found by the key it is tagged with. */
    private fun shown(crt: String): View? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.findViewWithTag("a1-$crt")

    @Test
    fun imageAdShowsInDialogAndTracksImpressionAndClick() {
        // Set up before the view is built, because the impression is queued while the creative is
        // being shown.
        initWorkManager(activity)
        show(item("osmos_sdk/image/V2/a.png", "image"))
        idleUntil { (shown("osmos_sdk/image/V2/a.png") as? ImageView)?.drawable != null }
        val bitmap = ((shown("osmos_sdk/image/V2/a.png") as ImageView).drawable as BitmapDrawable).bitmap
        // 40 by 20 is the PNG that EventServer serves, so the bitmap is kept at its own size
        // rather than decoded to the 300 by 200 asked for.
        assertEquals(40 to 20, bitmap.width to bitmap.height)
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosByTag("impression_tracking").get().size)
        shown("osmos_sdk/image/V2/a.png")!!.performClick()
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosByTag("ad_click_tracking").get().size)
    }

    @Test
    fun unknownCreativeShowsFallback() {
        val view = show(item("osmos_sdk/html/v1/a", "image"))
        // The error is reported asynchronously, so the test polls the looper until it arrives.
        idleUntil { errors.isNotEmpty() }
        // The list must hold exactly one code, so a repeated report would also fail this.
        assertEquals(listOf(ErrorCode.UNSUPPORTED_CREATIVE), errors)
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun mapWithoutAdItemShowsFallback() {
        val view = show("not an ad")
        idleUntil { errors.isNotEmpty() }
        assertEquals(listOf(ErrorCode.AD_MISSING), errors)
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun videoAdShowsPreparedPlayer() {
        show(item("osmos_sdk/video/v1/a.mp4", "video"))
        idleUntil { shown("osmos_sdk/video/v1/a.mp4") != null }
        // The tagged view is a container whose first child is the PlayerView.
        val playerView = (shown("osmos_sdk/video/v1/a.mp4") as ViewGroup).getChildAt(0) as PlayerView
        assertEquals("${server.url}/media/video", playerView.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }
}

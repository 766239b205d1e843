/*
 * Robolectric tests of BannerAdView against a local EventServer, whose URL serves both the media
 * and the event host. Each test builds a 320x50 banner from a map holding an AdPayload2 and waits
 * with idleUntil. It then checks the view's children, its visibility, the error codes passed to
 * the callback and the WorkManager work queued under the tracking tags.
 */
package com.ai.osmos

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.work.WorkManager
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.internal.AdPayload2
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.ErrorCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BannerAdViewTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A single server serves the media and receives events. tearDown closes it after each test.
     */
    private val server = EventServer()
    /**
     * Used both as the error callback and as the list of codes received, in order.
     */
    private val errors = ErrorCodes()

    @After
    fun tearDown() = server.close()

    /**
     * The map key ad carries the payload, and a null value means there is no payload.
     */
    private fun show(ad: Any?) = BannerAdView(
        context, mapOf("ad" to ad), 320, 50,
        errors,
        BannerAdConfig(clientId = "c", eventTrackingHost = server.url)
    )

    /**
     * The creative path decides the branch. An image path renders the image, other paths go to the
     * fallback.
     */
    private fun payload(crt: String) = AdPayload2(crt, "u1", "cli-1", "${server.url}/media/banner.png")

    @Test
    fun imageBannerShowsBitmapAndTracksImpressionAndClick() {
        // WorkManager must be set up before the view is built, so the tracker can queue work.
        // Tests that skip this also never check queued work.
        initWorkManager(context)
        val view = show(payload("osmos_sdk/image/v1/banner.png"))
        idleUntil { ((view.getChildAt(0) as? ImageView)?.drawable as? BitmapDrawable) != null }
        // Checks that the bitmap was decoded from the served image.
        assertEquals(40, ((view.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap.width)
        assertEquals(View.VISIBLE, view.visibility)
        // A shown image queues exactly one impression work item.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag("impression_tracking").get().size)
        view.getChildAt(0).performClick()
        // A tap queues exactly one click work item.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag("ad_click_tracking").get().size)
    }

    @Test
    fun otherCreativeEndsInFallback() {
        val view = show(payload("osmos_sdk/pda/v1/banner"))
        idleUntil { errors.isNotEmpty() }
        // The PDA path is not a banner creative, so only UNSUPPORTED_CREATIVE is reported and the
        // view is hidden.
        assertEquals(listOf(ErrorCode.UNSUPPORTED_CREATIVE), errors)
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun mapWithoutPayloadEndsEmpty() {
        val view = show(null)
        idleUntil { errors.isNotEmpty() }
        assertEquals(listOf(ErrorCode.AD_MISSING), errors)
        // With no payload, nothing is added and the view is hidden.
        assertEquals(0 to View.GONE, view.childCount to view.visibility)
    }

    @Test
    fun imageThatCannotBeHadEndsInFallback() {
        initWorkManager(context)
        // The server answers 404, so the image can't be loaded.
        server.status = 404
        val view = show(AdPayload2("osmos_sdk/image/v1/banner.png", "u1", "cli-1", "${server.url}/missing.png"))
        idleUntil { errors.isNotEmpty() }
        // A failed media load reports UNKNOWN, adds no child and hides the view.
        assertEquals(listOf(ErrorCode.UNKNOWN), errors)
        assertEquals(0 to View.GONE, view.childCount to view.visibility)
        // An impression is reported only after the image shows, so none is queued here.
        assertEquals(0, WorkManager.getInstance(context).getWorkInfosByTag("impression_tracking").get().size)
    }
}

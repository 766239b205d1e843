/*
 * Drives PDAAdVerticalView, which is expected to show only creatives under an osmos_sdk/pda path.
 * A shown ad gives an image child, a visible view, a queued impression and no errors; any other
 * creative path, or a non-ad value, reports one error code and hides the view.
 */
package com.ai.osmos

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.work.WorkManager
import com.ai.osmos.ads.views.PDAAdVerticalView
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
class PDAAdViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = EventServer()
    private val config = BannerAdConfig(clientId = "client-1", eventTrackingHost = server.url)
    private val errors = ErrorCodes()

    @After
    fun tearDown() = server.close()

    private fun view(adData: Map<String, Any?>) = PDAAdVerticalView(context, adData, 100, 50, errors, config)

    /**
     * Every ad has the same media URL, so only the creative path decides which case runs.
     */
    private fun ad(crt: String) = AdPayload2(crt, "u1", "c1", "${server.url}/media/p.png")

    @Test
    fun pdaCreativeIsShownAndItsImpressionQueued() {
        initWorkManager(context)
        val view = view(mapOf("ad" to ad("osmos_sdk/pda/V2/p")))
        // A lambda, so every poll asks WorkManager again.
        val impressions = { WorkManager.getInstance(context).getWorkInfosByTag("impression_tracking").get() }
        idleUntil { impressions().isNotEmpty() }
        val image = view.getChildAt(0) as ImageView
        assertEquals(40, (image.drawable as BitmapDrawable).bitmap.width)
        assertEquals(View.VISIBLE, view.visibility)
        // Equality holds because the expected list's equals compares elements with any List;
        // ErrorCodes does not delegate equals, so swapping the two arguments would compare by
        // identity.
        assertEquals(listOf<String>(), errors)
    }

    @Test
    fun otherCreativeShowsTheFallback() {
        // An image creative path is not accepted by this view.
        val view = view(mapOf("ad" to ad("osmos_sdk/image/v1/p")))
        idleUntil { errors.isNotEmpty() }
        assertEquals(listOf(ErrorCode.UNSUPPORTED_CREATIVE), errors)
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun mapWithoutAnAdEndsInTheErrorPath() {
        val view = view(mapOf("ad" to "not an ad"))
        idleUntil { errors.isNotEmpty() }
        assertEquals(listOf(ErrorCode.AD_MISSING), errors)
        assertEquals(View.GONE, view.visibility)
    }
}

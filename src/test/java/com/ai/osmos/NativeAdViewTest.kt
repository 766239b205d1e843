/*
 * Drives NativeAdVerticalView, built on the application context with no activity, and checks its
 * image child, its load listener, the queued impression and the error codes it reports. The
 * listener gets the ad payload and a slot string, and the tests record both. A null media URL and
 * a non-ad value under "ad" are the two failure paths.
 */
package com.ai.osmos

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.work.WorkManager
import com.ai.osmos.ads.views.NativeAdVerticalView
import com.ai.osmos.internal.AdPayload
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.ErrorCode
import com.ai.osmos.internal.NativeAdData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeAdViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = EventServer()
    private val config = BannerAdConfig(clientId = "client-1", eventTrackingHost = server.url)
    private val errors = ErrorCodes()

    @After
    fun tearDown() = server.close()

    /**
     * The listener defaults to null, so the failure tests build the view without one.
     */
    private fun view(adData: Map<String, Any?>, listener: ((AdPayload, String) -> Unit)? = null) =
        NativeAdVerticalView(context, adData, 100, 50, errors, config, listener)

    /**
     * The media URL is nullable so that one test can leave it out.
     */
    private fun ad(mediaUrl: String?) = NativeAdData("osmos_sdk/image/v1/n", "u1", "c1", mediaUrl, "slot-1")

    @Test
    fun nativeAdIsShownAndTellsItsLoadListener() {
        initWorkManager(context)
        val loaded = mutableListOf<Pair<AdPayload, String>>()
        val view = view(mapOf("ad" to ad("${server.url}/media/n.png"))) { a, slot -> loaded += a to slot }
        // The test waits on the listener rather than on the drawable, and expects the image to be
        // decoded by the time it fires.
        idleUntil { loaded.isNotEmpty() }
        val image = view.getChildAt(0) as ImageView
        // 40 is the width of the PNG served under /media/.
        assertEquals(40, (image.drawable as BitmapDrawable).bitmap.width)
        // The payload carries the ad's uclid, and the second value is the slot given to
        // NativeAdData.
        assertEquals("u1" to "slot-1", loaded.single().first.uclid to loaded.single().second)
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag("impression_tracking").get().size)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun nativeAdWithoutMediaUrlShowsTheFallback() {
        val view = view(mapOf("ad" to ad(null)))
        idleUntil { errors.isNotEmpty() }
        // A missing media URL is reported as UNSUPPORTED_CREATIVE, not as AD_MISSING.
        assertEquals(listOf(ErrorCode.UNSUPPORTED_CREATIVE), errors)
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun mapWithoutAnAdShowsTheEmptyState() {
        val view = view(mapOf("ad" to "not an ad"))
        idleUntil { errors.isNotEmpty() }
        assertEquals(listOf(ErrorCode.AD_MISSING), errors)
        // For a non-ad value the test expects no child at all to have been added, and it does not
        // check visibility.
        assertEquals(0, view.childCount)
    }
}

/*
 * Puts a banner's image ad into Compose as a centre-cropped ImageView inside an AndroidView.
 * AdViewFactory.load fetches the image off the main thread; on success the impression is tracked,
 * and on failure the error callback and onDismiss both run. Clicks and impressions are tracked
 * with the ad's uclid and adId as cliUbid.
 */
package com.ai.osmos.ads.compose.loaders

import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.ai.osmos.ads.renderer.loaders.AdViewFactory
import com.ai.osmos.internal.AdError
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.ErrorCode
import com.ai.osmos.internal.ImageAd
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Renders the compose banner's image ads.
 */
internal class ComposeImageLoader(
    private val viewFactory: AdViewFactory,
    private val viewTracker: AdTracker
) {
    /**
     * An ImageView showing [imageAd]'s image, fetched off the main thread; the impression is
     * reported once it shows, with [adId] as cliUbid. A tap goes to [onClick] and click tracking;
     * an image that can't be had goes to [callback] and [onDismiss].
     */
    @Composable
    fun renderImage(
        imageAd: ImageAd,
        adId: String,
        modifier: Modifier,
        callback: ErrorCallback?,
        onClick: (ImageAd) -> Unit,
        onDismiss: (ImageAd) -> Unit
    ) {
        // The factory runs only when the view is first created. The listener and the image load
        // are set up once, and a recomposition with another imageAd keeps the first image.
        AndroidView(
            factory = { context ->
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setOnClickListener {
                        onClick(imageAd)
                        // onClick runs before the click is tracked, and both run on every tap.
                        viewTracker.trackAdClick(imageAd.uclid, adId)
                    }
                    // Only IOExceptions from the fetch or decode reach onError. The callback gets
                    // ErrorCode.UNKNOWN with the exception attached, and then the ad is dismissed.
                    viewFactory.load(imageAd.media.url, this, onShown = {
                        viewTracker.trackImpression(imageAd.uclid, adId)
                    }, onError = { e ->
                        val message = "Failed to load banner image: ${e.message}"
                        callback?.onError(ErrorCode.UNKNOWN, message, AdError(ErrorCode.UNKNOWN, message, e))
                        onDismiss(imageAd)
                    })
                }
            },
            modifier = modifier
        )
    }
}

/*
 * Makes ad image views and fills them from a media URL. load opens and decodes the URL on the IO
 * dispatcher, sets the bitmap on the main thread and only then calls back. bind adds the ad's
 * tracking on top: the view's tag, an optional impression report and the OMID impression. All
 * fetches are jobs of the scope passed in, so cancelling it drops any pending image.
 */
package com.ai.osmos.ads.renderer.loaders

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.ai.osmos.internal.AdContainerFactory
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.ImageAd
import com.ai.osmos.internal.OmidSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URL

/**
 * Builds image views and fills them with the bitmap of a media URL, fetched off the main thread.
 */
internal class AdViewFactory(
    private val scope: CoroutineScope,
    private val viewTracker: AdTracker
) {
    /**
     * An image view of [width] x [height] dp.
     */
    fun createImageView(context: Context, width: Int, height: Int, roundedCorners: Boolean) = ImageView(context).apply {
        // The dp width and height are converted through AdContainerFactory.dimension into layout
        // params, and the image is centre-cropped to fill them.
        scaleType = ImageView.ScaleType.CENTER_CROP
        layoutParams = ViewGroup.LayoutParams(
            AdContainerFactory.dimension(context, width),
            AdContainerFactory.dimension(context, height)
        )
        if (roundedCorners) {
            // Rounded corners come from an 8 dp corner-radius background, and clipToOutline clips
            // the image to that outline.
            background = GradientDrawable().apply { cornerRadius = AdContainerFactory.dimension(context, 8f).toFloat() }
            clipToOutline = true
        }
    }

    /**
     * Shows [imageAd]'s image in [view] (an ImageView), tagged with [key]. Once it shows, the OMID
     * session gets its impression, and with [trackImpression] the impression is reported with
     * [key] as cliUbid.
     */
    fun bind(imageAd: ImageAd, view: View, key: String, trackImpression: Boolean, session: OmidSession?) {
        // The key is set as the tag before the fetch starts, so the view can be found by key while
        // its image is still loading.
        view.tag = key
        // The cast throws if view is not an ImageView. Impression and OMID events fire only after
        // the bitmap is set, and never on failure.
        load(imageAd.media.url, view as ImageView, onShown = {
            if (trackImpression) viewTracker.trackImpression(imageAd.uclid, key)
            session?.setVisible(true)
            session?.fireImpression()
        })
    }

    /**
     * Decodes the image at [url] on the IO dispatcher and sets it on [view] on the main thread,
     * then calls [onShown]; a failure goes to [onError].
     */
    fun load(url: String?, view: ImageView, onShown: (() -> Unit)? = null, onError: ((Exception) -> Unit)? = null): Job =
        scope.launch(Dispatchers.Main) {
            try {
                // The stream is closed after decoding. A null result from decodeStream, meaning
                // unreadable data, is turned into an IOException so it takes the same onError path
                // as a failed fetch.
                val bitmap = withContext(Dispatchers.IO) {
                    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                } ?: throw IOException("Image could not be decoded: $url")
                view.setImageBitmap(bitmap)
                onShown?.invoke()
            } catch (e: IOException) {
                // Only IOException is caught, which includes a malformed or null URL. Other
                // exceptions go to the scope's handling, and with no onError a failure is silent.
                onError?.invoke(e)
            }
        }
}

/*
 * Holds a compose banner's host callbacks and the small handlers that forward image and video
 * events to them. The effect functions write the callbacks into a BannerAdState, and the handlers
 * read them only when they fire, so a callback set or replaced later is still the one used. A null
 * callback makes its handler do nothing.
 */
package com.ai.osmos.internal

import android.content.res.Resources
import android.view.View
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.ai.osmos.ads.renderer.loaders.AdViewFactory
import com.ai.osmos.models.Ad
import com.ai.osmos.utils.error.ErrorCallback

/**
 * The host callbacks of one compose banner, as its effects set them.
 */
internal class BannerAdState(val config: BannerAdConfig) {
    var errorCallback: ErrorCallback? = null
    var viewLoadListener: ((String, View?) -> Unit)? = null
    var onAdLoaded: ((AdContent?) -> Unit)? = null
    var onVideoEvent: ((String, String, String, String?) -> Unit)? = null

    /** A video that is ready counts as the banner's view loaded. */
    var onAdReady: ((Map<String, Any?>, String) -> Unit)? = { _, adId -> viewLoadListener?.invoke(adId, null) }

    /**
     * [text] in white, at [textSize] sp (14 when null), or in [color] where one is given.
     */
    @Composable
    fun renderText(text: String, textSize: Int?, color: Color?) {
        BasicText(text, style = TextStyle(color = color ?: Color.White, fontSize = (textSize ?: 14).sp))
    }

    /**
     * Reads the system's display metrics, not a context's; pixels are divided by density and
     * truncated, so 1080 px at density 2.625 gives 411 dp.
     */
    companion object {
        /** The screen's width and height in dp. */
        fun screenSize(): Pair<Int, Int> = Resources.getSystem().displayMetrics.let {
            (it.widthPixels / it.density).toInt() to (it.heightPixels / it.density).toInt()
        }
    }
}

/**
 * Only stores the callback; nothing is called here.
 */
internal fun BannerAdLoadedEffect(onAdLoaded: ((AdContent?) -> Unit)?, state: BannerAdState) {
    state.onAdLoaded = onAdLoaded
}

internal fun BannerAdVideoEventEffect(onVideoEvent: ((String, String, String, String?) -> Unit)?, state: BannerAdState) {
    state.onVideoEvent = onVideoEvent
}

/**
 * Video errors go to the host's error callback; the image loader is handed the callback when it
 * renders.
 */
internal fun BannerAdLoadEffect(
    @Suppress("UNUSED_PARAMETER") imageLoader: AdViewFactory,
    callback: ErrorCallback?,
    videoLoader: VideoLoader
) {
    // Replaces whatever callback the video loader held, and a null callback clears it.
    videoLoader.errorCallback = callback
}

/** A tap on the image: the host's event callback hears "click" with the ad's id, uclid and URL. */
internal class BannerAdImageClickHandler(private val state: BannerAdState) : (ImageAd) -> Unit {
    override fun invoke(ad: ImageAd) {
        // The event name is always "click", and nothing happens while onVideoEvent is null.
        state.onVideoEvent?.invoke("click", ad.id, ad.uclid, ad.clickUrl)
    }
}

/** The image could not be shown: the host hears that no ad loaded. */
internal class BannerAdImageDismissHandler(private val state: BannerAdState) : (ImageAd) -> Unit {
    override fun invoke(ad: ImageAd) {
        state.onAdLoaded?.invoke(null)
    }
}

/** A tap on the video: the host's event callback hears "click" with the ad's id and URL. */
internal class BannerAdVideoClickHandler(private val state: BannerAdState) : (Any?) -> Unit {
    /**
     * Anything that is not an Ad is ignored, and a null id or media URL is sent as an empty
     * string.
     */
    override fun invoke(ad: Any?) {
        (ad as? Ad)?.let { state.onVideoEvent?.invoke("click", it.id.orEmpty(), it.mediaUrl.orEmpty(), it.clickUrl) }
    }
}

/** A video error: the host's error callback hears it. */
internal class BannerAdVideoErrorHandler(private val state: BannerAdState) : (String, String) -> Unit {
    override fun invoke(errorCode: String, errorMessage: String) {
        // The AdError carries no throwable, so the callback only gets the code and message.
        state.errorCallback?.onError(errorCode, errorMessage, AdError(errorCode, errorMessage))
    }
}

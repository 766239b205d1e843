/*
 * Renders one banner ad in Compose from the "ad" entry of adData, drawing an image or a video
 * according to the ad's type. A single BannerAdState is kept across recompositions, and each
 * LaunchedEffect hands one caller callback to it, rerunning only when that callback's reference
 * changes. Loaders are built once with remember, all with WorkManagerTracker instances built from
 * the same state.config. Content is drawn only when the creative path passes a prefix check and
 * the type-specific validator, and the drawn size is the requested or media size capped at the
 * screen size.
 */
package com.ai.osmos.internal

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ai.osmos.ads.compose.loaders.AdLoader
import com.ai.osmos.ads.compose.loaders.ComposeImageLoader
import com.ai.osmos.ads.renderer.loaders.AdViewFactory
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@Composable
internal fun BannerAdView(
    context: Context,
    adData: Map<String, Any>,
    width: Int?,
    height: Int?,
    text: String?,
    textSize: Int?,
    callback: ErrorCallback?,
    onAdLoaded: ((AdContent?) -> Unit)?,
    onViewLoaded: ((String, View?) -> Unit)?,
    onVideoEvent: ((String, String, String, String?) -> Unit)?,
    config: BannerAdConfig
) {
    // Remembered without keys, so this state and its config stay fixed for the life of the
    // composition; every handler and tracker below reads config from it.
    val state = remember { BannerAdState(config) }
    
    LaunchedEffect(callback) {
        // ErrorCallbackUpdate returns a function, and the trailing parentheses call it at once
        // inside the effect.
        ErrorCallbackUpdate(state, callback)()
    }
    
    LaunchedEffect(onAdLoaded) {
        BannerAdLoadedEffect(onAdLoaded, state)
    }
    
    LaunchedEffect(onViewLoaded) {
        ViewLoadListenerSetter(onViewLoaded, state).setViewLoadListener()
    }
    
    LaunchedEffect(onVideoEvent) {
        BannerAdVideoEventEffect(onVideoEvent, state)
    }
    
    // Initialize loaders (non-suspending)
    val composeContext = LocalContext.current
    // Built only once, on a Dispatchers.IO scope whose SupervisorJob keeps one failing child job
    // from cancelling the others.
    val imageLoader = remember {
        AdViewFactory(
            scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
            viewTracker = WorkManagerTracker(composeContext, null, state.config)
        )
    }
    // Rebuilt, with a fresh scope and tracker, only when the hash of state.config changes.
    val videoLoader = remember(state.config.hashCode()) {
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val viewTracker = WorkManagerTracker(composeContext, null, state.config)
        
        VideoLoaderProvider.getInstance(
            coroutineScope = scope,
            adTracker = viewTracker
        )
    }
    
    // Compose wrappers around the image and video loaders
    val composeImageLoader = remember {
        // Remembered without keys, so it keeps the imageLoader from the first composition.
        ComposeImageLoader(
            viewFactory = imageLoader,
            viewTracker = WorkManagerTracker(composeContext, null, state.config)
        )
    }
    
    // Remembered without keys, so it holds the videoLoader from the first composition even if that
    // loader is later rebuilt.
    val adLoader = remember {
        AdLoader(
            videoLoader = videoLoader,
            viewTracker = WorkManagerTracker(composeContext, null, state.config)
        )
    }
    
    LaunchedEffect(callback) {
        // Keyed on callback like the effect above, so a new callback reference runs this again
        // with the same loaders.
        BannerAdLoadEffect(imageLoader, callback, videoLoader)
    }
    
    // A missing key or a value of another type gives null and falls to the empty box at the end.
    val adContent = adData["ad"] as? AdContent
    if (adContent != null) {
        // A null adId is passed on as an empty string.
        val adId = adContent.adId ?: ""
        // Version segments such as "/V1/" are normalized before the prefix check
        val isSupportedCreative = Regex("/[Vv]\\d+/").replace(adContent.crt) { it.value.lowercase() }
            .startsWith("osmos_sdk/image/v1/") ||
                Regex("/[Vv]\\d+/").replace(adContent.crt) { it.value.lowercase() }
                    .startsWith("osmos_sdk/video/v1/")
        // Only render supported creative types
        if (isSupportedCreative) {
            // Render based on ad type
            Box(modifier = Modifier.fillMaxSize()) {
                // Reached only when the normalized crt starts with one of the two prefixes:
                // "osmos_sdk/video/V2/x" becomes "osmos_sdk/video/v2/x" and is rejected, while
                // "osmos_sdk/image/V1/x" becomes "osmos_sdk/image/v1/x" and passes.
                when (adContent.adType) {
                    AdType.IMAGE -> {
                        val imageAd = adContent as? ImageAd
                        // If the content is not an ImageAd or has no media URL, the outer box is
                        // left empty.
                        if (imageAd != null && !imageAd.media.url.isNullOrEmpty()) {
                            // Validate before rendering
                            if (AdContentValidator.isValidImage(adContent)) {
                                // Example: width null, media width 1200, screen width 1080 gives
                                // finalWidth 1080; an explicit width of 300 gives 300. Both values
                                // are applied as dp.
                                val (screenWidth, screenHeight) = BannerAdState.screenSize()
                                val adWidth = width ?: imageAd.media.width
                                val adHeight = height ?: imageAd.media.height
                                val finalWidth = minOf(adWidth, screenWidth)
                                val finalHeight = minOf(adHeight, screenHeight)
                                // Container Box with background
                                Box(
                                    modifier = Modifier
                                        .width(finalWidth.dp)
                                        .height(finalHeight.dp)
                                        .background(Color.LightGray)
                                ) {
                                    // Render image
                                    composeImageLoader.renderImage(
                                        imageAd = imageAd,
                                        adId = adId,
                                        modifier = Modifier.fillMaxSize(),
                                        callback = callback,
                                        onClick = remember(state) { BannerAdImageClickHandler(state) },
                                        onDismiss = remember(state) { BannerAdImageDismissHandler(state) }
                                    )
                                    // Drawn after the image inside the same Box, so the text
                                    // appears above it; null or empty text draws nothing.
                                    if (!text.isNullOrEmpty()) {
                                        state.renderText(text, textSize, null)
                                    }
                                }
                            }
                        }
                    }
                    AdType.VIDEO -> {
                        val adEventInfo = adContent as? AdEventInfo
                        // The video path needs the AdEventInfo cast and a non-empty media URL
                        // before it validates.
                        if (adEventInfo != null && adEventInfo.media.url.isNotEmpty()) {
                            // Validate before rendering
                            if (AdContentValidator.isValidVideo(adContent)) {
                                // Same clamping as the image path, using the video media's size
                                // when width or height is null.
                                val (screenWidth, screenHeight) = BannerAdState.screenSize()
                                val adWidth = width ?: adEventInfo.media.width
                                val adHeight = height ?: adEventInfo.media.height
                                val finalWidth = minOf(adWidth, screenWidth)
                                val finalHeight = minOf(adHeight, screenHeight)
                                // Container Box with background
                                Box(
                                    modifier = Modifier
                                        .width(finalWidth.dp)
                                        .height(finalHeight.dp)
                                        .background(Color.LightGray)
                                ) {
                                    // Render video
                                    adLoader.renderVideo(
                                        context = context,
                                        adEventInfo=adEventInfo,
                                        adId = adId,
                                        modifier = Modifier.fillMaxSize(),
                                        onClick = remember(state) { BannerAdVideoClickHandler(state) },
                                        onReady = remember(state) { AdReadyForwarder(state) },
                                        onError = remember(state) { BannerAdVideoErrorHandler(state) }
                                    )
                                    // As in the image path, the text is drawn over the video only
                                    // when text is non-empty.
                                    if (!text.isNullOrEmpty()) {
                                        state.renderText(text, textSize, null)
                                    }
                                }
                            }
                        }
                    }
                    // HTML ads and any other type get only an empty box that fills the space.
                    AdType.HTML -> {
                        Box(modifier = Modifier.fillMaxSize())
                    }
                    else -> Box(modifier = Modifier.fillMaxSize())
                }
            }
        }
    } else {
        // Without AdContent nothing is rendered beyond an empty box that fills the available
        // space.
        Box(modifier = Modifier.fillMaxSize())
    }
}

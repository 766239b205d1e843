/*
 * Puts a banner's video ad into Compose. It turns an AdEventInfo into an AdData, has VideoLoader
 * build a player view for it, wraps that view in an AndroidView and releases the player when it
 * leaves the composition. Taps go through an AdClickAction built from the same ad.
 */
package com.ai.osmos.ads.compose.loaders

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.ai.osmos.internal.AdClickAction
import com.ai.osmos.internal.AdData
import com.ai.osmos.internal.AdEventInfo
import com.ai.osmos.internal.AdMediaInfo
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.VideoLoader

/**
 * Renders the compose banner's video ads.
 */
internal class AdLoader(private val videoLoader: VideoLoader, viewTracker: AdTracker) {
    val tracker = viewTracker

    /**
     * A PlayerView playing [adEventInfo]'s video; a tap goes to [onClick] and click tracking. The
     * player is released when the video leaves the composition.
     */
    @Composable
    fun renderVideo(
        context: Context,
        adEventInfo: AdEventInfo,
        adId: String,
        modifier: Modifier,
        onClick: (Any?) -> Unit,
        onReady: (Map<String, Any?>, String) -> Unit,
        onError: (String, String) -> Unit
    ) {
        // Keyed on adEventInfo, so the AdData is rebuilt only when the info changes. The passed
        // adId is used only when the info carries none.
        val ad = remember(adEventInfo) {
            AdData(
                adEventInfo.adId ?: adId, null, 0, null, null, null, null,
                AdMediaInfo(adEventInfo.media.url, adEventInfo.media.height, adEventInfo.media.width, "video", null, null),
                null, adEventInfo.clickUrl, uclid = adEventInfo.uclid
            )
        }
        // Keyed on ad, so the same video view, and its player, survives recompositions, and the
        // click action stays bound to that ad.
        val view = remember(ad) {
            val clickAction = AdClickAction(onClick, ad, this, adId)
            videoLoader.createVideoView(context, ad, adId, onReady, onError).apply { setOnClickListener { clickAction() } }
        }
        AndroidView(factory = { view }, modifier = modifier)
        DisposableEffect(view) {
            // Releases the player of the view's first child. When that child is not a PlayerView,
            // null is passed instead.
            onDispose { videoLoader.playerManager.release(view.getChildAt(0) as? PlayerView) }
        }
    }
}

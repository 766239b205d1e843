/*
 * Fires an ad impression once the ad's layout is actually shown. On each pre-draw pass it checks
 * visibility. When the layout is visible, it reports the impression and its trackers, sends the
 * OMID visibility and impression, and then removes both itself and the attach listener stored in
 * the shared Ref.
 */
package com.ai.osmos.internal

import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.ai.osmos.ads.renderer.loaders.AdRenderLoader
import kotlin.jvm.internal.Ref

internal class ImpressionPreDrawListener(
    private val layout: FrameLayout,
    private val adLoader: AdRenderLoader,
    private val adData: AdPayload,
    private val cliUbid: String,
    private val visible: Boolean,
    private val attachListener: Ref.ObjectRef<View.OnAttachStateChangeListener?>,
) : ViewTreeObserver.OnPreDrawListener {

    /**
     * This always returns true, so drawing is never cancelled. While the layout is not shown, the
     * listener stays registered and checks again on the next frame.
     */
    override fun onPreDraw(): Boolean {
        if (ViewStateChecker.isShown(layout)) {
            adLoader.adTracker.trackImpression(
                adData.uclid,
                cliUbid,
                trackers = adData.tracking.impressionTrackers,
            )

            // The OMID calls are wrapped so that a failure there cannot skip the listener removal
            // below.
            try {
                adLoader.omidTracker?.setVisible(visible)
                adLoader.omidTracker?.fireImpression()
            } catch (e: Exception) {
                AdError(
                    errorCode = ErrorCode.UNKNOWN,
                    errorMessage = "Failed to fire carousel OMID impression: ${e.message}",
                    throwable = e
                )
            }

            // Removing the listener right after firing means this instance reports at most one
            // impression. The attach listener is read from the Ref at this point, so a null value
            // is simply skipped.
            layout.viewTreeObserver.removeOnPreDrawListener(this)
            attachListener.element?.let { layout.removeOnAttachStateChangeListener(it) }
        }

        return true
    }
}

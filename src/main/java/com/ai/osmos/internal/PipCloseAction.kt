package com.ai.osmos.internal

import com.ai.osmos.ads.views.InAppPIPView

/**
 * Invokes the PIP view's fullscreen listener, if one is set.
 */
internal class PipCloseAction(
    private val pipView: InAppPIPView
) : () -> Unit {
    /**
     * Closing reuses the fullscreen listener. It does nothing when none is set.
     */
    override fun invoke() {
        pipView.fullscreenListener?.invoke()
    }
}

/*
 * Turns the PIP view's fullscreen listener into a no-argument action. The listener is read on each
 * call, so one set later is still used.
 */
package com.ai.osmos.internal

import com.ai.osmos.ads.views.InAppPIPView

/**
 * Invokes the PIP view's fullscreen listener, if one is set.
 */
internal class PipFullscreenAction(
    private val pipView: InAppPIPView
) : () -> Unit {
    /**
     * Runs for the fullscreen button. It does nothing when no listener is set.
     */
    override fun invoke() {
        pipView.fullscreenListener?.invoke()
    }
}

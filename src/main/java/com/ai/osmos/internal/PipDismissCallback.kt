/*
 * Invoking it calls the PIP view's close listener, if one is set.
 */
package com.ai.osmos.internal

import com.ai.osmos.ads.views.InAppPIPView

internal class PipDismissCallback(private val pipView: InAppPIPView) : () -> Unit {
    override fun invoke() { pipView.closeListener?.invoke() }
}

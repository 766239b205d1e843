/*
 * Hooks impression tracking onto carousel cards as they are bound, keeping a per-position set so
 * that each position has at most one live pair of listeners.
 */
package com.ai.osmos.internal

import android.view.View
import android.widget.FrameLayout
import com.ai.osmos.ads.views.CarouselAdView
import kotlin.jvm.internal.Ref

/**
 * Registers, once per card position, an [ImpressionPreDrawListener] that reports the carousel's
 * impression when the card is first shown; a card detached before it showed is registered again.
 */
internal class CarouselItemListener(
    private val carouselView: CarouselAdView,
    private val ad: CarouselAd,
    private val carouselData: CarouselAdElementsWrapper
) : (FrameLayout, Int) -> Unit {
    private val registered = mutableSetOf<Int>()

    override fun invoke(card: FrameLayout, position: Int) {
        // add returns false for a position already registered, so binding that position again adds
        // nothing.
        if (!registered.add(position)) return
        // The pre-draw listener needs the attach listener, which in turn needs the pre-draw
        // listener, so it gets an empty holder that is filled right after.
        val attachListener = Ref.ObjectRef<View.OnAttachStateChangeListener?>()
        val preDrawListener = ImpressionPreDrawListener(
            card, carouselView.loader, AdPayload(ad.uclid, AdTracking(carouselData.thirdPartyImpressionTrackers)),
            ad.metadata.cliUbid, true, attachListener
        )
        attachListener.element = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit

            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                v.removeOnAttachStateChangeListener(this)
                registered.remove(position)
            }
        }
        card.addOnAttachStateChangeListener(attachListener.element)
        card.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }
}

/*
 * Holds what a carousel needs to render and track its items, and renders carousel cards into a
 * horizontal RecyclerView. AdRenderLoader owns the players, image loading, OMID sessions and the
 * click reporter, all built on one scope and tracker, and release tears them down together.
 * CarouselRenderer.render fills the click reporter's state, builds one AdItem per card, starts an
 * OMID session on the list and reports each attached card. AdItemAdapter receives the loader, so
 * items render through these shared parts. AdClickReporter maps a tapped click URL back to a uclid
 * and opens the CTA URL.
 */
package com.ai.osmos.ads.renderer.loaders

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.internal.AdItem
import com.ai.osmos.internal.AdItemAdapter
import com.ai.osmos.internal.AdMediaInfo
import com.ai.osmos.internal.AdSessionFactory
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.CarouselAd
import com.ai.osmos.internal.CarouselAdElementsWrapper
import com.ai.osmos.internal.CarouselItemListener
import com.ai.osmos.internal.DebugFlags
import com.ai.osmos.internal.ExoPlayerManager
import com.ai.osmos.internal.OmidSession
import com.ai.osmos.models.Ad
import com.ai.osmos.utils.error.ErrorCallback
import com.iab.omid.library.osmosai.adsession.CreativeType
import kotlinx.coroutines.CoroutineScope

/**
 * What the carousels render their items with: players, image views, OMID sessions and click
 * reporting, released together.
 */
internal class AdRenderLoader(scope: CoroutineScope, val adTracker: AdTracker) {
    /**
     * Every player and image fetch below runs on the owning view's scope, so cancelling that scope
     * stops them.
     */
    val playerManager = ExoPlayerManager(scope, adTracker)
    val viewFactory = AdViewFactory(scope, adTracker)
    val sessions = mutableListOf<OmidSession>()
    /**
     * The OMID session for the whole carousel list, set by CarouselRenderer.render. It is kept
     * apart from the per-item sessions in sessions.
     */
    var omidTracker: OmidSession? = null
    val clickTracker = AdClickReporter(adTracker)
    val renderer = CarouselRenderer()

    fun setErrorCallback(callback: ErrorCallback?) {
        renderer.errorCallback = callback
    }

    /**
     * Releases every player and ends every OMID session.
     */
    fun release() {
        // Players are released first, then both the item sessions and the carousel session are
        // ended through the player manager. The lists are cleared afterwards, so a second release
        // ends nothing twice.
        playerManager.releaseAll()
        (sessions + listOfNotNull(omidTracker)).forEach { playerManager.endSession(it) }
        sessions.clear()
        omidTracker = null
    }
}

/**
 * Reports item clicks with [cliUbid] and the uclid of the item whose click URL was tapped (the
 * click URL itself where none is known); a CTA URL is opened with an ACTION_VIEW intent from
 * [context].
 */
internal class AdClickReporter(private val tracker: AdTracker) {
    /**
     * Empty until render sets it, so clicks before a render are tracked with an empty cliUbid.
     */
    var cliUbid = ""
    /**
     * Set by render. While it is null, a CTA URL is not opened and the click is only tracked.
     */
    var context: Context? = null
    var uclidsByClickUrl: Map<String?, String> = emptyMap()

    fun track(label: String?, clickUrl: String, ctaUrl: String?) {
        DebugFlags.logInfo("OSMOS_SDK", "Click on ${label ?: "ad"}: $clickUrl")
        tracker.trackAdClick(uclidsByClickUrl[clickUrl] ?: clickUrl, cliUbid)
        // A null or empty CTA URL is only tracked, never opened.
        if (ctaUrl.isNullOrEmpty()) return
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an Activity.
            context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ctaUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            DebugFlags.logInfo("OSMOS_SDK", "No app opens $ctaUrl")
        }
    }
}

/**
 * Renders a carousel ad's cards as a horizontally scrolling list.
 */
internal class CarouselRenderer {
    /**
     * Set through AdRenderLoader.setErrorCallback.
     */
    var errorCallback: ErrorCallback? = null

    /**
     * A RecyclerView with one item of [width] x [height] dp per card, labelled with [labelText]
     * where one is given. Each card that is attached goes to [itemImpressionListener]; a tap to
     * [itemClickedListener] and the loader's click tracker; each bound card to [onActionListener].
     */
    fun render(
        context: Context,
        width: Int,
        height: Int,
        cornerRadius: Int,
        labelText: String?,
        labelValue: Int?,
        loader: AdRenderLoader,
        carouselData: CarouselAdElementsWrapper,
        cliUbid: String,
        ad: CarouselAd,
        itemClickedListener: ((Ad) -> Unit)?,
        itemImpressionListener: CarouselItemListener,
        onActionListener: ((Ad, String) -> Unit)?
    ): View {
        // The click reporter's state is per loader, so a second render with the same loader
        // overwrites the first carousel's cliUbid, context and URL map.
        loader.clickTracker.cliUbid = cliUbid
        loader.clickTracker.context = context
        // Each card becomes an AdItem with id "<uclid>-<index>" and position index. For ad uclid
        // "u1", the second card is "u1-1". All items carry the ad's uclid and crt and the
        // carousel's third-party click trackers.
        val items = carouselData.carouselCards.mapIndexed { index, card ->
            AdItem(
                "${ad.uclid}-$index", null, index, null, null, null, null, card.destinationUrl,
                AdMediaInfo(card.media.url, card.media.height, card.media.width, card.media.type, null, carouselData.thirdPartyClickTrackers),
                ad.crt(), ad.uclid
            )
        }
        // Every item carries ad.uclid, so every known click URL maps to the carousel's uclid. When
        // two cards share a click URL, the last one's entry wins.
        loader.clickTracker.uclidsByClickUrl = items.associate { it.clickUrl to it.uclid }
        val recyclerView = RecyclerView(context)
        // A PlayerView releases its player when it leaves the window, so a card that scrolls off
        // is rebound (no view cache, no prefetch) to get a new one.
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false).apply { isItemPrefetchEnabled = false }
        recyclerView.setItemViewCacheSize(0)
        // Rounded corners are turned on by any positive cornerRadius.
        recyclerView.adapter = AdItemAdapter(
            loader, context, items, width, height, cornerRadius > 0, labelText, labelValue,
            itemClickedListener, onActionListener, null
        )
        // A native-display OMID session with the carousel's third-party impression trackers. It is
        // registered on the RecyclerView and started before any card attaches, and it replaces the
        // loader's previous omidTracker.
        loader.omidTracker = AdSessionFactory.create(
            context, CreativeType.NATIVE_DISPLAY, labelText, carouselData.thirdPartyImpressionTrackers
        ).also {
            it.registerAdView(recyclerView)
            it.start()
        }
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // The adapter's item views must be FrameLayouts, or this cast throws. The position
                // is the adapter position, and it can be RecyclerView.NO_POSITION while the
                // adapter is changing.
                itemImpressionListener(view as FrameLayout, recyclerView.getChildAdapterPosition(view))
            }

            // Detaching reports nothing, so a card that scrolls back into view is reported again
            // on reattach.
            override fun onChildViewDetachedFromWindow(view: View) = Unit
        })
        return recyclerView
    }
}

/*
 * Lays out a MultiAdCarouselView's items and wires up their tracking. run reads the AdItems, then
 * on the main thread either shows the fallback or goes on. It sets up the loader's click tracker,
 * builds a horizontal RecyclerView whose adapter reports each item's impression once, and adds
 * that list to the view. CarouselManagerProvider supplies a WorkManager tracker built from the
 * view's scope and config.
 */
package com.ai.osmos.internal

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.views.MultiAdCarouselView
import com.ai.osmos.models.Ad
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The tracker of a [MultiAdCarouselView], as [AdManagerProvider] gives one to the interstitial.
 */
internal class CarouselManagerProvider(
    private val context: Context,
    private val adView: MultiAdCarouselView
) : () -> AdTracker {
    /**
     * Uses the application context where there is one, so the tracker does not hold an Activity;
     * otherwise it falls back to the given context.
     */
    override fun invoke(): AdTracker =
        WorkManagerTracker.create(context.applicationContext ?: context, adView.coroutineScope, adView.config)
}

/**
 * Shows the AdItems listed under "ad" as a horizontally scrolling list, [MultiAdCarouselView.gap]
 * dp apart; with no AdItem, the fallback. Each item reports its impression once, when bound.
 */
internal class CarouselLoadJob(
    private val carouselView: MultiAdCarouselView,
    private val adData: Map<*, *>,
    private val context: Context
) {
    suspend fun run() {
        // Entries that are not AdItems are dropped, and a missing or non-list "ad" gives no items
        // and so the fallback.
        val items = (adData["ad"] as? List<*>)?.filterIsInstance<AdItem>().orEmpty()
        withContext(Dispatchers.Main) {
            if (items.isEmpty()) {
                carouselView.showFallback(context)
                return@withContext
            }
            val loader = carouselView.carouselLoader
            val cliUbid = carouselView.ubid.orEmpty()
            loader.clickTracker.cliUbid = cliUbid
            loader.clickTracker.context = context
            // There is one uclid per click URL: items sharing a URL keep the last one's uclid, and
            // items without a URL share the null key.
            loader.clickTracker.uclidsByClickUrl = items.associate { it.clickUrl to it.uclid }
            val impressions = mutableSetOf<String>()
            // Items are matched by id, and each id reports once however often it is bound again;
            // the item's index is sent as num.
            val onItemBound = { ad: Ad, _: String ->
                items.firstOrNull { it.id == ad.id }?.takeIf { impressions.add(it.id) }?.let {
                    loader.adTracker.trackImpression(it.uclid, cliUbid, it.index, it.media.trackers)
                }
                Unit
            }
            // A null gap means no space between items, while 8 dp at density 2 gives 16 px.
            val gapPx = AdContainerFactory.dimension(context, carouselView.gap ?: 0)
            val recyclerView = RecyclerView(context).apply {
                // A PlayerView releases its player when it leaves the window, so an item that
                // scrolls off is rebound (no view cache, no prefetch) to get a new one.
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false).apply { isItemPrefetchEnabled = false }
                setItemViewCacheSize(0)
                // A null width or height is passed as Int.MAX_VALUE.
                adapter = AdItemAdapter(
                    loader, context, items, carouselView.adWidth ?: Int.MAX_VALUE, carouselView.adHeight ?: Int.MAX_VALUE,
                    false, null, null, null, onItemBound, null
                )
                addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                        // Only items after the first get a left offset; a view no longer in the
                        // adapter reports position -1 and gets none.
                        if (parent.getChildAdapterPosition(view) > 0) outRect.left = gapPx
                    }
                })
            }
            carouselView.visibility = View.VISIBLE
            carouselView.addView(
                recyclerView,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
        }
    }
}

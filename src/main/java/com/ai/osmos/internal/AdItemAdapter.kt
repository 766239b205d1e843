/*
 * Renders a list of ad items in a RecyclerView, using a video holder when the media type is
 * "video" (case-insensitive) and a plain frame holder otherwise. Binding clamps each item's size
 * to the max bounds and converts it to pixels. It then builds video or image ad data, opens a
 * measurement session for the item and stores that session in the loader's shared session list. A
 * click reports an interaction to the session, calls the host callback, then hands the click URL
 * to the loader's click tracker. Recycling clears pending posted work and, for video rows,
 * releases the player.
 */
package com.ai.osmos.internal

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.renderer.loaders.AdRenderLoader
import com.ai.osmos.models.Ad
import com.iab.omid.library.osmosai.adsession.CreativeType
import com.iab.omid.library.osmosai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.osmosai.adsession.media.InteractionType
import kotlin.math.min

/**
 * The callbacks and layoutFactory are optional; when labelText is null or empty, no label wrapper
 * is built and the raw ad view fills the frame.
 */
internal class AdItemAdapter(
    private val loader: AdRenderLoader,
    private val context: Context,
    private val items: List<AdItem>,
    private val maxWidth: Int,
    private val maxHeight: Int,
    private val roundedCorners: Boolean,
    private val labelText: String?,
    private val labelValue: Int?,
    private val onAdClick: ((Ad) -> Unit)?,
    private val onItemBound: ((Ad, String) -> Unit)?,
    private val layoutFactory: ((Any?, Any?, Any?, Any?) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type key for video rows; any other value (0) means an image row.
     */
    private val videoViewType = 1

    override fun getItemViewType(position: Int): Int {
        return if ("video".equals(items[position].media.type, ignoreCase = true)) videoViewType else 0
    }

    override fun getItemCount(): Int = items.size

    /**
     * Both holders wrap a fresh, empty FrameLayout; content is added on every bind, so a holder
     * can be reused for any item of the same view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val frame = FrameLayout(context)

        return if (viewType == videoViewType) {
            VideoViewHolder(frame)
        } else {
            FrameViewHolder(frame)
        }
    }

    /**
     * Removing handler callbacks drops the label-tracking runnables posted during bind, so they do
     * not run after the holder has been rebound to another item.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is VideoViewHolder) {
            // Clean up resources
            holder.frame.handler?.removeCallbacksAndMessages(null)
            // Releases the player tied to the PlayerView stored on this holder during its last
            // bind.
            loader.playerManager.release(holder.playerView)
        } else if (holder is FrameViewHolder) {
            holder.frame.handler?.removeCallbacksAndMessages(null)
        }
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Sizes are clamped in dp and then scaled, so a media width of 400 with maxWidth 320 at
        // density 2.0 gives 320 dp and 640 px.
        val itemWidth = min(item.media.width, maxWidth)
        val itemHeight = min(item.media.height, maxHeight)
        
        val dm = context.resources.displayMetrics
        val wPx = (itemWidth * dm.density).toInt()
        val hPx = (itemHeight * dm.density).toInt()

        // Notify that item has been bound with its click URL
        onItemBound?.invoke(AdConverter.convert(item), item.clickUrl.toString())

        if (holder is VideoViewHolder) {
            // Clears views left from an earlier bind before new ones are added, since the holder
            // may be recycled.
            holder.frame.removeAllViews()
            val adData = AdData(
                item.id, item.name, item.index,
                item.title, item.subtitle, item.label, item.text,
                AdMediaInfo(item.media.url, itemHeight, itemWidth, item.media.type, item.media.mimeType, item.media.trackers),
                null, item.clickUrl
            )
            
            // Create independent session for this item
            val session = AdSessionFactory.create(context, CreativeType.VIDEO, adData.label, adData.media.trackers)
            
            // Only sessions that were actually created are kept, so the loader's list holds no
            // nulls; a new session is added on every bind, including rebinds of the same position.
            if (session != null) {
                loader.sessions.add(session)
            }

            // The key combines the click URL and the position, so two rows with the same URL get
            // separate keys; the first child of the returned container is cast to PlayerView.
            val container = loader.playerManager.createVideoView(context, adData, itemWidth, itemHeight, "${adData.clickUrl}-${position}", false, session, layoutFactory)
            val pv = container.getChildAt(0) as PlayerView
            holder.playerView = pv
            
            // Start individual session
            try { 
                // The session is marked attached and the container is registered before start;
                // exceptions are caught so a failing session does not stop the row from rendering.
                session?.attached = true
                session?.registerAdView(container)
                session?.start() 
            } catch (e: Exception) { 
                AdError(ErrorCode.UNKNOWN, "Failed to start individual video session: ${e.message}", e)
             }

            // Set click listener on the container
            holder.frame.setOnClickListener { clickedView -> 
                onVideoClick(session, loader, this@AdItemAdapter, adData, clickedView)
            }
            
            // With a label, the wrapper holding both the ad view and its label is added in place
            // of the bare container.
            if (!labelText.isNullOrEmpty()) {
                val labelContainer = AdContainerFactory.create(
                    context, labelText, labelValue, container.layoutParams.width, container.layoutParams.height, 
                    null, container, false
                )
                holder.frame.addView(labelContainer.view, FrameLayout.LayoutParams(wPx, hPx))
                
                // Posted so the label view is attached to the frame before it is registered as a
                // friendly obstruction.
                holder.frame.post {
                    trackVideoLabel(session, labelContainer)
                }
            } else {
                holder.frame.addView(container, FrameLayout.LayoutParams(wPx, hPx))
            }
        } else if (holder is FrameViewHolder) {
            holder.frame.removeAllViews()
            val imageAd = ImageAd(
                item.id, item.name, item.index,
                item.title, item.subtitle, item.label, item.text,
                AdMediaInfo(item.media.url, itemHeight, itemWidth, item.media.type, item.media.mimeType, item.media.trackers),
                item.clickUrl
            )
            
            // Create independent session for this item
            val trackers = imageAd.media.trackers
            val session = AdSessionFactory.create(context, CreativeType.NATIVE_DISPLAY, imageAd.label, trackers)
            
            if (session != null) {
                loader.sessions.add(session)
            }

            val iv = loader.viewFactory.createImageView(context, itemWidth, itemHeight, roundedCorners)
            
            try {
                // The image view is registered before start; with a null session both calls are
                // skipped.
                session?.registerAdView(iv)
                session?.start()
            } catch (e: Exception) {
                AdError(ErrorCode.UNKNOWN, "Failed to start individual image session: ${e.message}", e)
            }
            loader.viewFactory.bind(imageAd, iv, "${imageAd}.cliUbid-$position", false, session = session)
            
            // Set click listener on the item view
            holder.frame.setOnClickListener { clickedView ->
                onImageClick(session, loader, this@AdItemAdapter, imageAd, clickedView)
            }
            
            // Same label handling as the video branch, except that the image view is passed as the
            // wrapped content.
            if (!labelText.isNullOrEmpty()) {
                val labelContainer = AdContainerFactory.create(
                    context, labelText, labelValue, iv.layoutParams.width, iv.layoutParams.height, 
                    iv, null, false
                )
                holder.frame.addView(labelContainer.view, FrameLayout.LayoutParams(wPx, hPx))
                
                holder.frame.post {
                    trackImageLabel(session, labelContainer)
                }
            } else {
                holder.frame.addView(iv, FrameLayout.LayoutParams(wPx, hPx))
            }
        }
    }

    /**
     * These static helpers receive the adapter explicitly so they can read its onAdClick callback;
     * the clicked view argument is not used.
     */
    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        private fun onVideoClick(
            session: OmidSession?,
            loader: AdRenderLoader, 
            adapter: AdItemAdapter, 
            adData: AdData, 
            v: View
        ) {
            try {
                // Tracking errors are caught so that the host callback and the click tracker still
                // run.
                session?.trackInteraction(InteractionType.CLICK)
            } catch (e: Exception) {
                AdError(ErrorCode.UNKNOWN, "Failed to track video click interaction: ${e.message}", e)
            }
            // Invoke custom callback if set
            adapter.onAdClick?.invoke(AdConverter.convert(adData))
            
            // The click tracker runs only when a click URL exists, while the host callback runs in
            // every case.
            adData.clickUrl?.let { loader.clickTracker.track(adData.label, it.toString(), adData.media.ctaUrl) }
        }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        private fun onImageClick(
            session: OmidSession?,
            loader: AdRenderLoader, 
            adapter: AdItemAdapter, 
            imageAd: ImageAd, 
            v: View
        ) {
            try {
                session?.trackInteraction(InteractionType.CLICK)
            } catch (e: Exception) {
                AdError(ErrorCode.UNKNOWN, "Failed to track image click interaction: ${e.message}", e)
            }
            // Invoke custom callback if set
            adapter.onAdClick?.invoke(AdConverter.convert(imageAd))
            
            imageAd.clickUrl?.let { loader.clickTracker.track(imageAd.label, it.toString(), imageAd.media.ctaUrl) }
        }
        
        @JvmStatic
        private fun trackVideoLabel(session: OmidSession?, labelContainer: AdContainerResult) {
            // Registering the label as an OTHER friendly obstruction keeps the overlay from being
            // counted against the ad's viewability.
            session?.addFriendlyObstruction(labelContainer.labelView, FriendlyObstructionPurpose.OTHER, "Ad label indicator")
        }
        
        @JvmStatic
        private fun trackImageLabel(session: OmidSession?, labelContainer: AdContainerResult) {
            session?.addFriendlyObstruction(labelContainer.labelView, FriendlyObstructionPurpose.OTHER, "Ad label indicator")
        }
    }
}

/*
 * Plain data models for the carousel, PIP and interstitial ads, with their media and tracker
 * lists. They hold no logic, and the defaults let callers with no uclid, event id, trackers or
 * OMID data leave those out. AdMediaInfo's url may be null, while AdMedia's may not.
 */
package com.ai.osmos.internal

/**
 * A video or image ad as the carousel items and the PIP player show it.
 */
data class AdData(
    val adId: String,
    val name: String?,
    val index: Int,
    val title: String?,
    val subtitle: String?,
    val label: String?,
    val text: String?,
    val media: AdMediaInfo,
    val omidData: String?,
    val clickUrl: String?,
    val uclid: String = "",
    val eventId: Long = 0,
    val details: AdDetails = AdDetails(),
    val metadata: AdMetadata = AdMetadata()
)

/**
 * The third-party trackers of an ad.
 */
data class AdDetails(val trackingItems: Array<ClickTracker>? = null)

/**
 * OMID verification settings of an ad.
 */
data class AdMetadata(val omidInfo: String? = null)

/**
 * Media of an [AdData], [AdItem] or [ImageAd]: width and height are in dp.
 */
data class AdMediaInfo(
    val url: String?,
    val height: Int,
    val width: Int,
    val type: String?,
    val mimeType: String?,
    val trackers: Array<ClickTracker>?,
    val ctaUrl: String? = null
)

/**
 * Media of a carousel card or a video [AdEventInfo]: width and height are in dp.
 */
data class AdMedia(val url: String, val width: Int, val height: Int, val type: String = "image")

/**
 * One ad of an interstitial or of a multi-ad carousel. [crt] is the creative path, such as
 * "osmos_sdk/image/v1/...".
 */
data class AdItem(
    val id: String,
    val name: String?,
    val index: Int,
    val title: String?,
    val subtitle: String?,
    val label: String?,
    val text: String?,
    val clickUrl: String?,
    val media: AdMediaInfo,
    val crt: String = "",
    val uclid: String = ""
) {
    /**
     * Returns crt as stored, which is the empty string when none was passed.
     */
    fun creative(): String = crt
}

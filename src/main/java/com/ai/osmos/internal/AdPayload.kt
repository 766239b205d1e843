/*
 * Holds the payloads of the banner, native and PDA views, and reduces an ad to the uclid and
 * impression trackers that tracking needs.
 */
package com.ai.osmos.internal

/**
 * What impression tracking needs of an ad.
 */
data class AdPayload(val uclid: String, val tracking: AdTracking)

data class AdTracking(val impressionTrackers: Array<ClickTracker>?)

/**
 * An ad for the banner, native and PDA views. [crt] is the creative path, such as
 * "osmos_sdk/image/v1/...".
 */
open class AdPayload2(
    val crt: String,
    val uclid: String,
    val cliUbid: String,
    val mediaUrl: String?,
    val clickUrl: String? = null,
    val impressionTrackers: Array<ClickTracker>? = null
)

class NativeAdData(
    crt: String,
    uclid: String,
    cliUbid: String,
    mediaUrl: String?,
    val slotId: String,
    clickUrl: String? = null,
    impressionTrackers: Array<ClickTracker>? = null
) : AdPayload2(crt, uclid, cliUbid, mediaUrl, clickUrl, impressionTrackers)

/**
 * The AdData version takes its trackers from details.trackingItems, not from media.trackers.
 */
fun toAdPayload(ad: AdData) = AdPayload(ad.uclid, AdTracking(ad.details.trackingItems))

fun toAdPayload(ad: NativeAdData) = AdPayload(ad.uclid, AdTracking(ad.impressionTrackers))

/**
 * What a view reports for the ad it shows.
 */
data class TrackingDecision(val uclid: String, val cliUbid: String, val trackers: Array<ClickTracker>?)

/**
 * Used with a regex that rewrites any "/vN/" or "/VN/" segment, so a path's version never decides
 * whether its prefix matches.
 */
internal object CrtVersion {
    /** The version segment every creative path is normalised to before its prefix is checked. */
    const val NORMALIZED_SEGMENT = "/v1/"
}

/*
 * Models carousel ads: the creative path, uclid, cards and optional third-party impression and
 * click trackers. CarouselAd adds the cliUbid its impressions are reported with. The creative path
 * is private and can only be read through crt().
 */
package com.ai.osmos.internal

/**
 * An ad for the carousel view: its cards and third-party trackers.
 */
open class BaseAd(
    private val creative: String,
    val uclid: String,
    val cards: List<CarouselAdElement>,
    val impressionTrackers: Array<ClickTracker>? = null,
    val clickTrackers: Array<ClickTracker>? = null
) {
    /** The creative path, such as "osmos_sdk/carousel/v1/...". */
    fun crt(): String = creative
}

class CarouselAd(
    creative: String,
    uclid: String,
    cards: List<CarouselAdElement>,
    val metadata: CarouselMetadata,
    impressionTrackers: Array<ClickTracker>? = null,
    clickTrackers: Array<ClickTracker>? = null
) : BaseAd(creative, uclid, cards, impressionTrackers, clickTrackers)

data class CarouselMetadata(val cliUbid: String)

/** The version segment carousel creative paths are normalised to. */
internal const val CarouselPathReplacement = "/v1/"

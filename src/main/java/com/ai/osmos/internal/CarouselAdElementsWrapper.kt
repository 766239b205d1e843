/*
 * Groups a carousel's cards with optional third-party impression and click trackers and
 * verification scripts.
 */
package com.ai.osmos.internal

data class CarouselAdElementsWrapper(
    val carouselCards: ArrayList<CarouselAdElement>,
    val thirdPartyImpressionTrackers: Array<ClickTracker>?,
    val thirdPartyClickTrackers: Array<ClickTracker>?,
    val verificationScripts: ArrayList<CarouselAdElement>?
)

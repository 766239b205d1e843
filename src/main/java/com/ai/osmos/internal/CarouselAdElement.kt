/*
 * Pairs one carousel card's media with the URL it leads to.
 */
package com.ai.osmos.internal

data class CarouselAdElement(
    val media: AdMedia,
    val destinationUrl: String
)

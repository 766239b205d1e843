/*
 * Maps each internal ad model, field by field, onto the public Ad.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.Ad

/**
 * Turns the internal ad models into the [Ad] the host's callbacks receive.
 */
internal object AdConverter {
    fun convert(item: AdItem) = Ad(item.id, item.title, item.clickUrl, item.media.url)

    fun convert(ad: AdData) = Ad(ad.adId, ad.title, ad.clickUrl, ad.media.url)

    /**
     * The JVM name keeps this from clashing with convert(AdData), which has the same JVM
     * signature; null in gives null out.
     */
    @JvmName("convertNullable")
    fun convert(ad: AdData?): Ad? = ad?.let { convert(it) }

    fun convert(ad: ImageAd) = Ad(ad.id, ad.title, ad.clickUrl, ad.media.url)
}

/*
 * Models the compose banner's ads as an AdContent base with an image subclass and a video
 * subclass. The validator accepts an ad only if it is the matching subclass and its media URL
 * starts with http or https.
 */
package com.ai.osmos.internal

enum class AdType { IMAGE, VIDEO, HTML }

/**
 * An ad for the compose banner.
 */
open class AdContent(val adId: String?, val crt: String, val adType: AdType)

class ImageAd(
    val id: String,
    val name: String?,
    val index: Int,
    val title: String?,
    val subtitle: String?,
    val label: String?,
    val text: String?,
    val media: AdMediaInfo,
    val clickUrl: String?,
    crt: String = "",
    val uclid: String = ""
) : AdContent(id, crt, AdType.IMAGE)

class AdEventInfo(
    adId: String?,
    crt: String,
    val media: AdMedia,
    val uclid: String = "",
    val clickUrl: String? = null
) : AdContent(adId, crt, AdType.VIDEO)

internal object AdContentValidator {
    private fun isWebUrl(url: String?) = url != null && (url.startsWith("http://") || url.startsWith("https://"))

    fun isValidImage(content: AdContent) = content is ImageAd && isWebUrl(content.media.url)

    fun isValidVideo(content: AdContent) = content is AdEventInfo && isWebUrl(content.media.url)
}

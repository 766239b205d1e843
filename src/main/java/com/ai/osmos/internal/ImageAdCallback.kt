package com.ai.osmos.internal

class ImageAdCallback(
    private val callback: ((com.ai.osmos.models.Ad?) -> Unit)?,
    private val imageAd: ImageAd
) : (Map<*, *>) -> Unit {
    /**
     * The envelope is ignored, and the callback always receives the converted imageAd.
     */
    override fun invoke(envelope: Map<*, *>) {
        callback?.invoke(AdConverter.convert(imageAd))
    }
}

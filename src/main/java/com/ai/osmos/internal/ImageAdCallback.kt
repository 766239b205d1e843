/*
 * Adapts an envelope-taking function, ignoring the envelope and passing the converted image ad.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.Ad

class ImageAdCallback(
    private val callback: ((Ad?) -> Unit)?,
    private val imageAd: ImageAd
) : (Map<*, *>) -> Unit {
    override fun invoke(envelope: Map<*, *>) {
        callback?.invoke(AdConverter.convert(imageAd))
    }
}

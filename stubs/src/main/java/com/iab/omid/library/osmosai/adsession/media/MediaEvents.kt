// Stand-in for the IAB OMID SDK (an ad-measurement service that can't be had here): records the
// media events on their session.
package com.iab.omid.library.osmosai.adsession.media

import com.iab.omid.library.osmosai.adsession.AdSession

class MediaEvents(private val session: AdSession) {
    fun playerStateChange(state: PlayerState) { session.events += "playerState:$state" }

    fun adUserInteraction(type: InteractionType) { session.events += "interaction:$type" }

    /**
     * Any volume is recorded here, whereas OMID rejects values outside 0 to 1.
     */
    fun volumeChange(volume: Float) { session.events += "volume:$volume" }
}

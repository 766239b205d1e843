// Stand-in for the IAB OMID SDK (an ad-measurement service that can't be had here): records the
// impression on its session.
package com.iab.omid.library.osmosai.adsession

/**
 * Built directly here, while OMID creates it through AdEvents.createAdEvents(adSession).
 */
class AdEvents(private val session: AdSession) {
    fun impressionOccurred() { session.events += "impression" }
}

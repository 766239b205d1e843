// Stand-in for the IAB OMID SDK (an ad-measurement service that can't be had here): a session that
// records the calls made on it instead of measuring anything.
package com.iab.omid.library.osmosai.adsession

import android.view.View

/**
 * OMID's AdSession is abstract and built by createAdSession from a configuration and context,
 * whereas this one takes only a creative type.
 */
class AdSession(val creativeType: CreativeType) {
    /** Every call made on this session, in order, such as "start" or "impression". */
    val events = mutableListOf<String>()
    var adView: View? = null
        private set
    val obstructions = mutableListOf<View>()

    fun start() { events += "start" }

    fun finish() { events += "finish" }

    fun registerAdView(view: View?) {
        adView = view
        events += "registerAdView"
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String?) {
        obstructions += view
        events += "obstruction:$purpose"
    }

    fun removeAllFriendlyObstructions() {
        obstructions.clear()
        events += "removeAllFriendlyObstructions"
    }
}

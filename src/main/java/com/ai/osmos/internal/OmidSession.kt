/*
 * Wraps one OMID AdSession for a single creative. AdSessionFactory opens the session and adds it
 * to the shared OmidSessionRegistry. The renderer then starts it, registers the ad view and any
 * friendly obstructions, marks it visible, fires the impression and finally finishes it. Every
 * call is a no-op when adSession is null.
 */
package com.ai.osmos.internal

import android.content.Context
import android.view.View
import com.iab.omid.library.osmosai.adsession.AdEvents
import com.iab.omid.library.osmosai.adsession.AdSession
import com.iab.omid.library.osmosai.adsession.CreativeType
import com.iab.omid.library.osmosai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.osmosai.adsession.media.InteractionType
import com.iab.omid.library.osmosai.adsession.media.MediaEvents
import java.util.UUID

/**
 * One OMID measurement session of a creative: started, given the ad view and its friendly
 * obstructions, finished when the creative goes.
 */
class OmidSession(val adSession: AdSession?) {
    /**
     * A new random id for each session. The OMID finish worker receives it as sessionId.
     */
    val id: String = UUID.randomUUID().toString()
    var isVideoContent = false
    var attached = false
    var isFinished = false
    private var visible = false
    /**
     * Media events exist only for VIDEO creatives. For display creatives, trackInteraction and
     * volumeChange do nothing.
     */
    private val mediaEvents = adSession?.takeIf { it.creativeType == CreativeType.VIDEO }?.let { MediaEvents(it) }

    fun start() { adSession?.start() }

    fun finish() {
        // The guard means a second finish never reaches the session again, while isFinished still
        // ends up true.
        if (!isFinished) adSession?.finish()
        isFinished = true
    }

    fun registerAdView(view: View) { adSession?.registerAdView(view) }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String?) {
        adSession?.addFriendlyObstruction(view, purpose, reason)
    }

    fun mediaEvents(): MediaEvents? = mediaEvents

    fun trackInteraction(type: InteractionType) { mediaEvents?.adUserInteraction(type) }

    fun volumeChange(volume: Float) { mediaEvents?.volumeChange(volume) }

    /**
     * Only removeAllFriendlyObstructions is reported as supported, and only when a session exists.
     */
    fun supports(feature: String) = adSession != null && feature == "removeAllFriendlyObstructions"

    fun setVisible(visible: Boolean) { this.visible = visible }

    /** Records the impression once the ad has been set visible. */
    fun fireImpression() {
        // Calling this before setVisible(true) records nothing, so the caller must mark visibility
        // first.
        if (visible && adSession != null) AdEvents(adSession).impressionOccurred()
    }
}

/**
 * Opens OMID sessions. The stand-in OMID SDK measures nothing, so labels, trackers and
 * verification data are not passed on.
 */
@Suppress("UNUSED_PARAMETER")
internal object AdSessionFactory {
    fun create(context: Context, type: CreativeType, label: String?, trackers: Array<ClickTracker>?) =
        createSession(context, type, null, null)

    /**
     * Every session is registered here. Removing it is a separate unregister call on the registry.
     */
    fun createSession(context: Context, type: CreativeType, omidData: String?, omidInfo: String?): OmidSession =
        OmidSession(AdSession(type)).also { OmidSessionRegistry.instance.register(it) }
}

/**
 * The OMID sessions that are open.
 */
internal class OmidSessionRegistry {
    private val sessions = mutableSetOf<OmidSession>()

    @Synchronized
    fun register(session: OmidSession) { sessions += session }

    @Synchronized
    fun unregister(session: OmidSession?) { sessions -= session ?: return }

    companion object {
        /**
         * One registry is shared by every session opened through AdSessionFactory.
         */
        val instance = OmidSessionRegistry()
    }
}

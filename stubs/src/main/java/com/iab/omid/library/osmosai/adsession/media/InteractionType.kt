// Stand-in for the IAB OMID SDK (an ad-measurement service that can't be had here): only what the
// project's OMID wrapper uses.
package com.iab.omid.library.osmosai.adsession.media

enum class InteractionType { CLICK }

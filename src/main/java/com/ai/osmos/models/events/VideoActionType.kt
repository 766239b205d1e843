/*
 * Video player actions, each paired with the lowercase string held in actionType.
 */
package com.ai.osmos.models.events

internal enum class VideoActionType(val actionType: String) {
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    PLAY("play"),
    FULLSCREEN("fullscreen"),
    MINIMIZE("minimize"),
    VIDEO_PROGRESS("video_progress"),
    CLOSE("close"),
    SKIP("skip");

    companion object
}

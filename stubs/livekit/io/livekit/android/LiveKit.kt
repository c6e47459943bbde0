// Stand-in for the LiveKit client SDK (io.livekit:livekit-android), whose native WebRTC and media
// server can't run here: the members the app calls, with rooms carried by the stand-in room relay
// in stubs/server. No audio flows.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions

object LiveKit {
    /**
     * appContext goes unused here, unlike the SDK, which needs it.
     */
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(options, overrides)
}

data class LiveKitOverrides(val audioOptions: AudioOptions? = null)

data class AudioOptions(val audioProcessorOptions: AudioProcessorOptions? = null)

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults? = null,
)

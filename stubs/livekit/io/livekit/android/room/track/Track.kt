// Stand-in for the LiveKit SDK's track options (see stubs/livekit/io/livekit/android/LiveKit.kt).
package io.livekit.android.room.track

enum class DataPublishReliability { RELIABLE, LOSSY }

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
)

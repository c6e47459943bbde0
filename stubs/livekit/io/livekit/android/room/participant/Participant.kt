// Stand-in for the LiveKit SDK's participants (see stubs/livekit/io/livekit/android/LiveKit.kt).
package io.livekit.android.room.participant

import io.livekit.android.room.track.DataPublishReliability
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

open class Participant(val identity: Identity?, val name: String?) {
    @JvmInline
    value class Identity(val value: String)
}

class RemoteParticipant(identity: Identity?, name: String?) : Participant(identity, name)

class LocalParticipant(identity: Identity?, name: String?, private val send: (JSONObject) -> Unit) :
    Participant(identity, name) {
    var isMicrophoneEnabled = false
        private set

    /** The microphone is a device: only its state is kept. */
    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        // Only the flag is kept here; the SDK also publishes a microphone track.
        isMicrophoneEnabled = enabled
    }

    /** Sends [data] through the relay to every other participant in the room. */
    suspend fun publishData(data: ByteArray, reliability: DataPublishReliability = DataPublishReliability.RELIABLE) =
        withContext(Dispatchers.IO) {
            send(JSONObject().put("type", "data").put("data", Base64.getEncoder().encodeToString(data)))
        }
}

data class AudioTrackPublishDefaults(
    val audioBitrate: Int? = null,
    val dtx: Boolean = true,
    val red: Boolean = true,
)

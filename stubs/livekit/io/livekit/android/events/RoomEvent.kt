// Stand-in for the LiveKit SDK's room events (see stubs/livekit/io/livekit/android/LiveKit.kt).
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T>(val events: SharedFlow<T>)

/**
 * Unlike the LiveKit SDK's room events, these carry no reference to the Room.
 */
sealed class RoomEvent {
    object Reconnecting : RoomEvent()
    object Reconnected : RoomEvent()
    class Disconnected(val error: Exception?) : RoomEvent()
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
    class DataReceived(val data: ByteArray, val participant: RemoteParticipant?) : RoomEvent()
    class ActiveSpeakersChanged(val speakers: List<Participant>) : RoomEvent()
}

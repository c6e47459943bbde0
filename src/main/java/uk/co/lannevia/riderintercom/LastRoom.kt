package uk.co.lannevia.riderintercom

/**
 * The ride the rider last joined, as persisted by [Preferences].
 */
data class LastRoom(
    val roomId: String,
    val roomName: String,
    val isHost: Boolean,
    val hostKey: String,
)

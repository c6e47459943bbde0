package uk.co.lannevia.riderintercom

/** Result of creating a ride room. */
data class CreatedRoom(
    val roomId: String,
    val hostKey: String,
    val roomName: String,
    val serverUrl: String,
)

package uk.co.lannevia.riderintercom

/** Server URL and token for joining a room. */
data class JoinInfo(val serverUrl: String, val token: String, val roomName: String)

package uk.co.lannevia.riderintercom

/** A ride as the server reports it, with the count of riders connected. */
data class RoomInfo(val exists: Boolean, val roomName: String, val count: Int)

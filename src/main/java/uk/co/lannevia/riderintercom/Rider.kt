package uk.co.lannevia.riderintercom

/** One rider in the room, as the room screen lists them. */
data class Rider(
    val identity: String,
    val name: String,
    val presence: Presence,
    val speaking: Boolean = false,
    val isSelf: Boolean = false,
)

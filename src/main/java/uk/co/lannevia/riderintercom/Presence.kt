package uk.co.lannevia.riderintercom

/** GREEN while connected; YELLOW during the grace period after an unexpected drop. */
enum class Presence { GREEN, YELLOW }

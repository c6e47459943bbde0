package uk.co.lannevia.riderintercom

/**
 * Marker for failures that will never succeed on retry, so callers can stop retrying.
 */
class ApiTerminalException(message: String) : Exception(message)

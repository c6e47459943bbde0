/*
 * Five connection phases, of which IntercomUiState counts CONNECTING, CONNECTED and RECONNECTING
 * as being in a room.
 */
package uk.co.lannevia.riderintercom

enum class ConnectionStatus { IDLE, CONNECTING, CONNECTED, RECONNECTING, ERROR }

/*
 * Immutable snapshot of intercom state that defaults to idle and unmuted with no room or riders;
 * AppState holds one instance and replaces it on each update.
 */
package uk.co.lannevia.riderintercom

data class IntercomUiState(
    val status: ConnectionStatus = ConnectionStatus.IDLE,
    val roomId: String? = null,
    val roomName: String? = null,
    val isHost: Boolean = false,
    val riders: List<Rider> = emptyList(),
    val muted: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * True while connecting, connected or reconnecting, and false for IDLE and ERROR.
     */
    val inRoom: Boolean
        get() = status == ConnectionStatus.CONNECTING ||
            status == ConnectionStatus.CONNECTED ||
            status == ConnectionStatus.RECONNECTING
}

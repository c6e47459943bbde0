package uk.co.lannevia.riderintercom

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide intercom state shared between the UI and the intercom service.
 */
object AppState {
    private val _state = MutableStateFlow(IntercomUiState())
    val state: StateFlow<IntercomUiState> = _state

    /**
     * Read-modify-write on the current value; two concurrent callers can lose one update, as this
     * is not compareAndSet.
     */
    fun update(transform: (IntercomUiState) -> IntercomUiState) {
        _state.value = transform(_state.value)
    }

    /**
     * Returns to the defaults: IDLE, no room, no riders, unmuted.
     */
    fun reset() {
        _state.value = IntercomUiState()
    }
}

package se.selronex.takt.ui.session

/**
 * Detail-screen UI state: still loading, loaded, or not found.
 */
sealed interface DetailUiState {
    /**
     * Only Loaded carries data. Loading and NotFound are singletons.
     */
    data object Loading : DetailUiState
    data class Loaded(val detail: DetailState) : DetailUiState
    data object NotFound : DetailUiState
}

package se.selronex.takt.ui.race

import se.selronex.takt.data.RaceDetail

/** Loading state of the race detail screen. */
sealed interface RaceDetailUiState {
    /**
     * Loading and NotFound carry no data. Only Loaded holds the detail.
     */
    data object Loading : RaceDetailUiState
    data object NotFound : RaceDetailUiState
    data class Loaded(val detail: RaceDetail) : RaceDetailUiState
}

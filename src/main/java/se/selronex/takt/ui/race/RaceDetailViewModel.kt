/*
 * Loads one race's detail from the DAO when the view model is created. It exposes that detail as a
 * state that moves from Loading to Loaded, or to NotFound. Deleting removes the race and then
 * sends one event that the screen collects through deleted. A companion helper turns a loaded
 * detail into chart series, one per lane.
 */
package se.selronex.takt.ui.race

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import se.selronex.takt.data.RaceDao
import se.selronex.takt.data.RaceDetail

class RaceDetailViewModel(private val dao: RaceDao, private val id: Long) : ViewModel() {

    private val mutableState = MutableStateFlow<RaceDetailUiState>(RaceDetailUiState.Loading)
    /**
     * A buffered channel lets delete send without waiting for a collector, and receiveAsFlow hands
     * each event to a single collector.
     */
    private val deletedEvents = Channel<Unit>(Channel.BUFFERED)

    init {
        viewModelScope.launch {
            val detail = dao.detail(id)
            // A null detail means no race has this id.
            mutableState.value = if (detail != null) {
                RaceDetailUiState.Loaded(detail)
            } else {
                RaceDetailUiState.NotFound
            }
        }
    }

    val state: StateFlow<RaceDetailUiState> = mutableState

    val deleted: Flow<Unit> = deletedEvents.receiveAsFlow()

    fun delete() {
        viewModelScope.launch {
            // NonCancellable lets the row removal finish even if viewModelScope is cancelled while
            // it runs.
            withContext(NonCancellable) { dao.delete(id) }
            deletedEvents.send(Unit)
        }
    }

    companion object {

        /**
         * Turns a race's lanes and recorded points into the chart's series: one series per lane,
         * lanes ordered by id and coloured by their position via [colorOf], each carrying that
         * lane's points sorted by time.
         */
        fun chartLanes(detail: RaceDetail, colorOf: (Int) -> Color): List<RaceChartLane> {
            // For example, lanes with ids 7 and 3 get positions 0 (id 3) and 1 (id 7), so each
            // lane's colour does not depend on the order the DAO returns them in.
            val lanesInIdOrder = detail.lanes.sortedBy { it.id }.withIndex()
            return lanesInIdOrder.map { (position, lane) ->
                RaceChartLane(
                    name = lane.name,
                    color = colorOf(position),
                    points = detail.points.filter { it.laneId == lane.id }
                        .sortedBy { it.tMillis }
                        .map { RaceChartPoint(it.tMillis, it.distanceM) },
                )
            }
        }
    }
}

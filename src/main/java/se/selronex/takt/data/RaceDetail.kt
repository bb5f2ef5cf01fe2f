/*
 * Holds a race together with its lanes and recorded points as one value.
 */
package se.selronex.takt.data

import se.selronex.takt.data.entities.RaceEntity
import se.selronex.takt.data.entities.RaceLaneEntity
import se.selronex.takt.data.entities.RacePointEntity

data class RaceDetail(val race: RaceEntity, val lanes: List<RaceLaneEntity>, val points: List<RacePointEntity>)

/*
 * Room type converters that store SessionSource and ErgKind as their enum constant names; a null
 * ErgKind round-trips as a null column.
 */
package se.selronex.takt.data

import androidx.room.TypeConverter
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.erg.ErgKind

class Converters {
    @TypeConverter fun sourceToName(source: SessionSource): String = source.name
    /**
     * valueOf throws IllegalArgumentException if a stored name matches no constant.
     */
    @TypeConverter fun nameToSource(name: String): SessionSource = SessionSource.valueOf(name)

    @TypeConverter fun ergKindToName(kind: ErgKind?): String? = kind?.name
    @TypeConverter fun nameToErgKind(name: String?): ErgKind? = name?.let(ErgKind::valueOf)
}

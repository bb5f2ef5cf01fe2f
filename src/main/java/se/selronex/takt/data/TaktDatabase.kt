package se.selronex.takt.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import se.selronex.takt.data.entities.BlockEntity
import se.selronex.takt.data.entities.ForceCurveEntity
import se.selronex.takt.data.entities.PieceEntity
import se.selronex.takt.data.entities.RaceEntity
import se.selronex.takt.data.entities.RaceLaneEntity
import se.selronex.takt.data.entities.RacePointEntity
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.data.entities.SplitEntity
import se.selronex.takt.data.entities.StrokeEntity
import se.selronex.takt.data.entities.TrackPointEntity
import se.selronex.takt.data.entities.WorkoutEntity

/**
 * The app's database: recorded sessions with everything hanging off them, the workout library
 * and races. The implementation is the Room-generated `TaktDatabase_Impl` beside this file.
 */
@Database(
    entities = [
        SessionEntity::class, PieceEntity::class, BlockEntity::class, SplitEntity::class,
        StrokeEntity::class, TrackPointEntity::class, ForceCurveEntity::class, WorkoutEntity::class,
        RaceEntity::class, RaceLaneEntity::class, RacePointEntity::class,
    ],
    version = 9,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class TaktDatabase : RoomDatabase() {
    abstract fun sessionDao(): SessionDao

    abstract fun workoutDao(): WorkoutDao

    abstract fun forceCurveDao(): ForceCurveDao

    abstract fun raceDao(): RaceDao

    companion object {
        private const val NAME = "takt.db"

        /** Opens the app's database, bringing an older one up to date through the migrations. */
        fun create(context: Context): TaktDatabase =
            Room.databaseBuilder(context, TaktDatabase::class.java, NAME)
                .addMigrations(
                    MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                    MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9,
                )
                .build()
    }
}

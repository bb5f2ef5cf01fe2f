/*
 * Checks SettingsStore against a Preferences DataStore kept in a per-test TemporaryFolder. It
 * covers the defaults on an untouched install, the saved-erg list and how it takes in the older
 * single-erg keys, reads of corrupt JSON and unknown layout fields, and clamping of the demo rate.
 * The `stored` helper writes raw strings into the same DataStore that `store` reads. That lets a
 * test plant values the way an older version or a broken file would have left them, then check
 * what the store makes of them.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.selronex.takt.core.erg.ForceUnit
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.record.RecorderOptions

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {

    /**
     * The folder's root exists only once the rule has run inside a test, which is why `data` and
     * `store` are lazy and resolve the file path on first use.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val data by lazy {
        PreferenceDataStoreFactory.create { File(tmp.root, "settings.preferences_pb") }
    }
    private val store by lazy { SettingsStore(data) }

    /** Writes [raw] under [key] as an older app version or a damaged file would have left it. */
    private fun stored(key: String, raw: String) = runBlocking { data.edit { it[stringPreferencesKey(key)] = raw } }

    @Test
    fun freshInstallReadsTheDefaultsTheUiShows() = runBlocking {
        // Built from the application context rather than the temporary DataStore, so this test
        // sees what the context-backed store yields on an install with nothing written.
        val s = SettingsStore(ApplicationProvider.getApplicationContext<android.content.Context>())
        assertEquals(SpeedUnit.MPS, s.speedUnit.first())
        assertEquals(ForceUnit.N, s.forceUnit.first())
        assertEquals(RowTheme.DARK, s.rowTheme.first())
        assertEquals(
            listOf(true, true, true, true, true, false),
            listOf(s.brightnessBoost, s.autoPause, s.announceSplits, s.startSounds, s.rowAccents, s.demoSource).map { it.first() },
        )
        assertEquals(24, s.demoRate.first())
        assertEquals(DEFAULT_ROW_LAYOUT, s.rowLayout.first())
        assertEquals(DEFAULT_ERG_ROW_LAYOUT, s.ergRowLayout.first())
        assertEquals(RecorderOptions(autoPause = true, rateWindow = 1, programErg = true), s.recorderOptions.first())
        assertNull(s.ergLastSerial.first())
        // Audio is off, so nothing is spoken; switched on, the policy speaks every 10 strokes.
        assertNull(s.announcementPolicy.first())
        s.setAudioEnabled(true)
        val policy = s.announcementPolicy.first()!!
        assertEquals(10, policy.everyStrokes)
        assertEquals(setOf(Field.RATE, Field.SPLIT), policy.fields)
    }

    @Test
    fun ergListRoundTripsAndFoldsTheLegacySingleErg() = runBlocking {
        // These two keys are the older single-erg form; the expected list below has this erg
        // folded in ahead of the one added through addErg.
        stored("erg_device_address", "AA")
        stored("erg_device_name", "Old PM5")
        store.addErg("BB", "PM5 two")
        // Adding the same address a second time keeps one entry under the later name, and
        // renameErg trims the spaces, so "  Home  " reads back as "Home".
        store.addErg("BB", "PM5 2")
        store.renameErg("AA", "  Home  ")
        assertEquals(
            listOf(SavedDevice(SensorKind.ERG, "AA", "Home"), SavedDevice(SensorKind.ERG, "BB", "PM5 2")),
            SettingsStore(data).ergDevices.first(),
        )
        // The legacy address key has been removed once the fold is done.
        assertNull(data.data.first()[stringPreferencesKey("erg_device_address")])
        store.forgetErg("AA")
        assertEquals(listOf("BB"), store.ergDevices.first().map { it.address })
        // A null serial or firmware keeps the one stored.
        store.setErgLastInfo("S1", "F1")
        store.setErgLastInfo(null, "F2")
        assertEquals("S1" to "F2", store.ergLastSerial.first() to store.ergLastFirmware.first())
    }

    @Test
    fun corruptStoredJsonReadsAsEmpty() = runBlocking {
        // Both values are cut-off JSON; the reads must not throw and yield the empty list and null
        // instead.
        stored("erg_devices", "{not json")
        stored("last_piece_spec", "[1,")
        assertEquals(emptyList<SavedDevice>(), store.ergDevices.first())
        assertNull(store.lastPieceSpec.first())
    }

    @Test
    fun demoRateIsClampedToItsRange() = runBlocking {
        // 99 lies above the range and 3 below it, so setDemoRate stores the nearest end of
        // DEMO_RATE_RANGE.
        store.setDemoRate(99)
        assertEquals(DEMO_RATE_RANGE.last, store.demoRate.first())
        store.setDemoRate(3)
        assertEquals(DEMO_RATE_RANGE.first, store.demoRate.first())
        // Writing 60 straight to the key skips setDemoRate, so this checks that the read side
        // clamps as well.
        data.edit { it[intPreferencesKey("demo_rate")] = 60 }
        assertEquals(DEMO_RATE_RANGE.last, store.demoRate.first())
    }

    @Test
    fun storedRowLayoutWithAnUnknownFieldStillReads() = runBlocking {
        // WATTAGE is not a known field: it is dropped and the rest keep their order, giving RATE
        // then SPLIT.
        stored("row_layout", "RATE,WATTAGE,SPLIT")
        assertEquals(listOf(Field.RATE, Field.SPLIT), store.rowLayout.first())
        // When no known field is left, the erg layout falls back to its default rather than an
        // empty list.
        stored("erg_row_layout", "WATTAGE")
        assertEquals(DEFAULT_ERG_ROW_LAYOUT, store.ergRowLayout.first())
    }
}

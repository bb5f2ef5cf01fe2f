package se.selronex.takt.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import se.selronex.takt.core.audio.AnnouncementPolicy
import se.selronex.takt.core.erg.ForceUnit
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.core.piece.MetronomeMode
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.Start
import se.selronex.takt.data.PieceSpecJson
import se.selronex.takt.record.RecorderOptions

/** The water row's tiles until the user edits them. */
val DEFAULT_ROW_LAYOUT: List<Field> = listOf(Field.RATE, Field.SPLIT, Field.DISTANCE, Field.TIME)

/** The erg row's tiles until the user edits them: the water row's, then the erg's own readings. */
val DEFAULT_ERG_ROW_LAYOUT: List<Field> = DEFAULT_ROW_LAYOUT + listOf(Field.POWER, Field.DRAG)

/** The rate smoothing windows offered, in strokes: one stroke or two. */
val RATE_WINDOW_OPTIONS: List<Int> = listOf(1, 2)

/** The demo source's stroke rates, strokes per minute. */
val DEMO_RATE_RANGE: IntRange = 20..40

/** The stroke counts offered between spoken announcements. */
val AUDIO_INTERVAL_OPTIONS: List<Int> = listOf(5, 10, 20)

/**
 * The app's user preferences on Jetpack DataStore, each observable as a [Flow].
 *
 * Saved ergs are a JSON list of [SavedDevice]s. The older single-erg prefs are folded into
 * that list, so existing installs keep their rower.
 */
class SettingsStore(private val store: DataStore<Preferences>) {

    /** Opens `filesDir/datastore/settings.preferences_pb`; a corrupt file is replaced with empty preferences. */
    constructor(context: Context) : this(
        PreferenceDataStoreFactory.create(
            corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
            produceFile = {
                File(File(context.filesDir, "datastore"), "settings.preferences_pb")
            },
        ),
    )

    /**
     * Every flow below reads through this, so a failed read shows each setting's default instead
     * of ending the flow.
     */
    private val prefs: Flow<Preferences> = store.data.catch { e ->
        // Only a read failure is recoverable into defaults; anything else propagates.
        handlePrefsError(e)
    }

    /** The saved heart-rate monitor's address, or null when none is saved. */
    val hrDeviceAddress: Flow<String?> = prefs.map { preferences -> preferences[SettingsStore.HR_ADDRESS] }.distinctUntilChanged()

    /** The saved heart-rate monitor's name, or null when none is saved. */
    val hrDeviceName: Flow<String?> = prefs.map { value ->
        // Emits null when the HR name key was never written.
        value[SettingsStore.HR_NAME]
    }.distinctUntilChanged()

    /**
     * The saved heart-rate monitor, named by its address when no name was saved, or null when no
     * address is saved.
     */
    val hrDevice: Flow<SavedDevice?> = prefs.map { prefs ->
        // The address alone decides presence: a name saved without an address still emits null.
        // Each upstream emission builds a new SavedDevice.
        prefs[SettingsStore.HR_ADDRESS]?.let { address ->
            SavedDevice(SensorKind.HEART_RATE, address, prefs[SettingsStore.HR_NAME] ?: address)
        }
    }.distinctUntilChanged()

    /** Every saved erg, including a not yet folded legacy single erg. */
    val ergDevices: Flow<List<SavedDevice>> = prefs.onEach { p ->
        // Fold the legacy single-erg prefs into the stored list while they are still present.
        if (p[ERG_ADDRESS] != null) migrateLegacyErg()
    }.map { value ->
        // Every snapshot yields a freshly built list, even when the stored devices did not change.
        // Decoded saved ergs, merged with any device stored under the legacy keys.
        withLegacy(decodeErgs(value[SettingsStore.ERG_DEVICES]), value)
    }.distinctUntilChanged()

    /** The address of the erg most recently used; null when none is saved. */
    val ergLastUsed: Flow<String?> = prefs.map { value -> value[SettingsStore.ERG_LAST_USED] }.distinctUntilChanged()

    /**
     * Stored by enum name, so renaming a SpeedUnit entry resets saved choices to MPS.
     */
    val speedUnit: Flow<SpeedUnit> = prefs.map { value ->
        // Missing or unknown stored names fall back to MPS.
        value[SettingsStore.SPEED_UNIT]
            ?.let { name -> SpeedUnit.entries.firstOrNull { it.name == name } }
            ?: SpeedUnit.MPS
    }

    /**
     * Stored by enum name; an unknown or absent name reads as N.
     */
    val forceUnit: Flow<ForceUnit> = prefs.map { value ->
        // Missing or unknown stored names fall back to N.
        value[SettingsStore.FORCE_UNIT]
            ?.let { name -> ForceUnit.entries.firstOrNull { it.name == name } }
            ?: ForceUnit.N
    }

    /** Whether audio cues are on; off by default. */
    val audioEnabled: Flow<Boolean> = prefs.map { it[AUDIO_ENABLED] ?: false }

    /** Strokes between audio announcements; defaults to every 10 strokes. */
    val audioEveryStrokes: Flow<Int> = prefs.map { it[AUDIO_EVERY_STROKES] ?: DEFAULT_AUDIO_EVERY_STROKES }

    /** The fields spoken in audio cues. */
    val audioFields: Flow<Set<Field>> = prefs.map { prefs ->
        val raw = prefs[SettingsStore.AUDIO_FIELDS]
        // Only an absent key gets the defaults; a stored value is kept even if it parses to no
        // fields. toSet drops duplicate fields.
        if (raw == null) SettingsStore.DEFAULT_AUDIO_FIELDS else parseFields(raw).toSet()
    }

    /**
     * The display brightness boost; on by default.
     *
     * Boost defaults to on: an unset key emits true, not false.
     */
    val brightnessBoost: Flow<Boolean> = prefs.map { prefs -> prefs[SettingsStore.BRIGHTNESS_BOOST] ?: true }

    /**
     * The rower dashboard row's cells, in order.
     *
     * layoutOf receives null when the key is unset, with DEFAULT_ROW_LAYOUT given as the fallback.
     */
    val rowLayout: Flow<List<Field>> = prefs.map { prefs -> layoutOf(prefs[SettingsStore.ROW_LAYOUT], DEFAULT_ROW_LAYOUT) }

    /**
     * The erg dashboard row's cells, in order, kept apart from [rowLayout].
     *
     * Works like rowLayout but with its own key and default, so the erg layout is set
     * separately.
     */
    val ergRowLayout: Flow<List<Field>> = prefs.map { prefs -> layoutOf(prefs[SettingsStore.ERG_ROW_LAYOUT], DEFAULT_ERG_ROW_LAYOUT) }

    /** How a piece starts. */
    val startMode: Flow<Start> = prefs.map { prefs ->
        // Emits once per preferences snapshot, passing null to decodeStart when no mode is stored.
        decodeStart(prefs[SettingsStore.START_MODE])
    }

    /** The last piece set up, or null when none is saved or it no longer decodes. */
    val lastPieceSpec: Flow<PieceSpec?> = prefs.map { prefs ->
        // Emits on every snapshot, so changes to unrelated keys repeat the same spec without
        // filtering.
        // A stored spec that fails to decode is reported as absent.
        prefs[SettingsStore.LAST_PIECE_SPEC]?.let { runCatching { PieceSpecJson.decode(it) }.getOrNull() }
    }

    /** Whether the battery-optimisation banner was dismissed for good. */
    val batteryBannerDismissed: Flow<Boolean> = prefs.map { prefs ->
        // A missing key means the banner was never dismissed, so default to false.
        prefs[SettingsStore.BATTERY_BANNER_DISMISSED] ?: false
    }

    /** Auto-pause when idle; on by default. */
    val autoPause: Flow<Boolean> = prefs.map { prefs ->
        // Auto-pause defaults to on until an explicit value is stored.
        prefs[SettingsStore.AUTO_PAUSE] ?: true
    }

    /** The rate smoothing window; only the offered sizes are honoured. */
    val rateWindow: Flow<Int> = prefs.map { prefs ->
        // A missing key or any stored value outside RATE_WINDOW_OPTIONS falls back to 1.
        prefs[SettingsStore.RATE_WINDOW]?.takeIf { it in RATE_WINDOW_OPTIONS } ?: SettingsStore.DEFAULT_RATE_WINDOW
    }

    /** The start sounds; on by default. */
    val startSounds: Flow<Boolean> = prefs.map { prefs ->
        // Start sounds stay enabled unless a false value has been stored.
        prefs[SettingsStore.START_SOUNDS] ?: true
    }

    /**
     * An unknown or absent name reads as DARK.
     */
    val rowTheme: Flow<RowTheme> = prefs.map { value ->
        val stored = value[SettingsStore.ROW_THEME]
        // Unknown or renamed stored names fall back to DARK, same as a missing key.
        stored?.let { name -> RowTheme.entries.firstOrNull { it.name == name } }
                ?: RowTheme.DARK
    }

    /**
     * The dashboard's colour accents; on by default.
     *
     * Emits one Boolean per upstream preferences snapshot, repeats included.
     */
    val rowAccents: Flow<Boolean> = prefs.map { value ->
        // Accents default to on until the key is written.
        value[SettingsStore.ROW_ACCENTS] ?: true
    }

    /** The focus cell's metric; rate by default. */
    val focusField: Flow<Field> = prefs.map { value ->
        val stored = value[SettingsStore.FOCUS_FIELD]
        // Matches the exact enum name, so renaming a Field entry resets saved choices to RATE.
        stored?.let { name -> Field.entries.firstOrNull { it.name == name } }
                ?: Field.RATE
    }

    /**
     * Spoken split announcements; on by default.
     *
     * Emits one Boolean per upstream snapshot, repeats included.
     */
    val announceSplits: Flow<Boolean> = prefs.map { value ->
        // Split announcements stay on unless saved as false.
        value[SettingsStore.ANNOUNCE_SPLITS] ?: true
    }

    /** The last metronome mode picked. */
    val lastMetronome: Flow<MetronomeMode> = prefs.map { value ->
        val stored = value[SettingsStore.LAST_METRONOME]
        // A missing key gives OFF; otherwise parsing is left to parseMetronomeMode.
        stored?.let(this::parseMetronomeMode) ?: MetronomeMode.OFF
    }

    /** Run sessions off demo data instead of linked sensors; off by default. */
    val demoSource: Flow<Boolean> = prefs.map {
        // Emits once per upstream emission, so a change to any other key repeats the current
        // value.
        it[SettingsStore.DEMO_SOURCE] ?: false
    }

    /**
     * Demo stroke rate, strokes per minute, within [DEMO_RATE_RANGE]; 24 when unset.
     */
    val demoRate: Flow<Int> = prefs.map {
        // Only a stored value is clamped, to the nearest bound; the 24 fallback skips the
        // clamp.
        it[SettingsStore.DEMO_RATE]?.coerceIn(DEMO_RATE_RANGE) ?: SettingsStore.DEFAULT_DEMO_RATE
    }

    /**
     * Whether the simulated source is holding still; off by default.
     */
    val demoStill: Flow<Boolean> = prefs.map {
        // An absent key reads as false rather than failing or skipping an emission.
        it[SettingsStore.DEMO_STILL] ?: false
    }

    /**
     * Whether ERG logging is on; off by default.
     */
    val ergLog: Flow<Boolean> = prefs.map { it[SettingsStore.ERG_LOG] ?: false }

    /**
     * Whether the ERG program is enabled; on by default.
     */
    val ergProgram: Flow<Boolean> = prefs.map {
        // Unlike the other toggles, an absent key reads as true, so enabling needs no stored
        // value.
        it[SettingsStore.ERG_PROGRAM] ?: true
    }

    /**
     * The last connected erg's serial and firmware.
     *
     * Absent key yields null; unchanged values are emitted again, not deduplicated.
     */
    val ergLastSerial: Flow<String?> = prefs.map { value -> value[SettingsStore.ERG_LAST_SERIAL] }
    /**
     * Both read as null until setErgLastInfo has stored them.
     *
     * Null when the key is absent; repeats are not filtered out.
     */
    val ergLastFirmware: Flow<String?> = prefs.map { value -> value[SettingsStore.ERG_LAST_FIRMWARE] }

    /** What to speak during a recording, or null while audio is off. */
    val announcementPolicy: Flow<AnnouncementPolicy?> = combine(
        combine(audioEnabled, audioEveryStrokes, audioFields, ::Triple),
        combine(speedUnit, startSounds, announceSplits, ::Triple),
    ) { (enabled, everyStrokes, fields), (_, sounds, splits) ->
        if (enabled) AnnouncementPolicy(everyStrokes, fields, sounds, splits) else null
    }

    /** The recorder's options: auto-pause, rate window and erg programming. */
    val recorderOptions: Flow<RecorderOptions> = combine(autoPause, rateWindow, ergProgram, ::RecorderOptions)

    /** Save an erg, or refresh its name when its address is already saved. */
    suspend fun addErg(address: String, name: String) {
        store.edit {
            // Folding inside the same edit keeps a legacy erg from being dropped when the list is
            // rewritten below.
            val list = foldLegacyErg(it)
            // A saved address is kept (name refreshed), so one erg is never listed twice.
            it[ERG_DEVICES] = if (list.none { erg -> erg.address == address }) {
                // A new erg is appended, so existing ergs keep their order.
                encodeErgs(list + SavedDevice(SensorKind.ERG, address, name))
            } else {
                encodeErgs(
                    list.map { erg ->
                        if (erg.address == address) erg.copy(name = name) else erg
                    },
                )
            }
        }
    }

    /** Rename a saved erg; a blank name is ignored. */
    suspend fun renameErg(address: String, name: String) {
        // A blank name returns before any edit, so legacy keys are not folded on this path.
        // Otherwise the name is stored trimmed.
        if (name.isBlank()) return
        store.edit {
            val list = foldLegacyErg(it)
            // An address not in the list leaves the list as it was, though the legacy fold still
            // applies.
            it[ERG_DEVICES] = encodeErgs(
                list.map { erg ->
                    if (erg.address == address) erg.copy(name = name.trim()) else erg
                },
            )
        }
    }

    /**
     * Folding first matters here: if the legacy keys stayed, withLegacy would add a forgotten
     * legacy erg back on the next read.
     */
    suspend fun forgetErg(address: String) {
        store.edit {
            val list = foldLegacyErg(it)
            it[ERG_DEVICES] = encodeErgs(list.filterNot { erg -> erg.address == address })
        }
    }

    /** Remember which erg the user just used. */
    suspend fun setErgLastUsed(address: String) {
        // Only the address is stored, and forgetErg never clears it, so it can name an erg no
        // longer in the list.
        store.edit { it.setErgLastUsed(address) }
    }

    /**
     * Runs from ergDevices' onEach. The edit removes ERG_ADDRESS, so the emission it causes skips
     * this call and the fold runs only once.
     */
    private suspend fun migrateLegacyErg() {
        store.edit { foldLegacyErg(it) }
    }

    /** Fold the legacy single-erg prefs into the list (no-op once already folded); returns the list. */
    private fun foldLegacyErg(preferences: MutablePreferences): List<SavedDevice> {
        // The returned list includes the legacy erg even when no write happens.
        val list = withLegacy(decodeErgs(preferences[ERG_DEVICES]), preferences)
        // Only writes when legacy keys exist, so an already folded store is left untouched.
        if (preferences[ERG_ADDRESS] != null) {
            preferences[ERG_DEVICES] = encodeErgs(list)
            preferences.remove(ERG_ADDRESS)
            preferences.remove(ERG_NAME)
        }
        return list
    }

    /** [list] with the legacy single erg added (no-op when absent or already a member). */
    internal fun withLegacy(list: List<SavedDevice>, values: Preferences): List<SavedDevice> {
        // With no legacy address, the list is returned unchanged.
        val address = values[ERG_ADDRESS] ?: return list
        // An address already in the list is not added twice, and its listed name wins over
        // ERG_NAME.
        if (list.any { it.address == address }) return list
        return list + SavedDevice(SensorKind.ERG, address, values[ERG_NAME] ?: address)
    }

    /** Tolerant decode: corrupt or absent JSON is an empty list, never a crash. */
    internal fun decodeErgs(raw: String?): List<SavedDevice> =
        try {
            // A null raw value becomes an empty list without parsing.
            raw?.let { ergJson.decodeFromString(ListSerializer(SavedDevice.serializer()), it) }.orEmpty()
        } catch (_: SerializationException) {
            emptyList()
        } catch (_: IllegalArgumentException) {
            emptyList()
        }

    private fun encodeErgs(list: List<SavedDevice>): String =
        ergJson.encodeToString(ListSerializer(SavedDevice.serializer()), list)

    /** Remember the heart-rate monitor the user picked. A null value clears it. */
    suspend fun setHrDevice(address: String?, name: String?) {
        store.edit {
            // A null address or name removes only that key.
            it.putOrRemove(HR_ADDRESS, address)
            it.putOrRemove(HR_NAME, name)
        }
    }

    suspend fun setSpeedUnit(value: SpeedUnit) {
        store.edit { speedUnitEdit(it, value) }
    }

    suspend fun setAudioEnabled(value: Boolean) {
        store.edit { it.setAudioEnabled(value) }
    }

    suspend fun setAudioEveryStrokes(value: Int) {
        store.edit { it.setAudioEveryStrokes(value) }
    }

    suspend fun setAudioFields(value: Set<Field>) {
        // The set is stored in its iteration order; reading it back turns it into a set again, so
        // the order carries no meaning.
        store.edit { it.setAudioFields(value) }
    }

    suspend fun setBrightnessBoost(value: Boolean) {
        store.edit { it.setBrightnessBoost(value) }
    }

    /**
     * An empty list is stored as "", which reads back as an empty row, not the default.
     */
    suspend fun setRowLayout(value: List<Field>) {
        store.edit { it.setRowLayout(value) }
    }

    suspend fun setErgRowLayout(value: List<Field>) {
        store.edit { it.setErgRowLayout(value) }
    }

    suspend fun setFocusField(value: Field) {
        store.edit { it.setFocusField(value) }
    }

    suspend fun setStartMode(value: Start) {
        store.edit { it[START_MODE] = encodeStart(value) }
    }

    /** The last piece set up, for pre-filling; a null [value] clears it. */
    suspend fun setLastPieceSpec(value: PieceSpec?) {
        store.edit {
            it.putOrRemove(LAST_PIECE_SPEC, value?.let(PieceSpecJson::encode))
        }
    }

    suspend fun setBatteryBannerDismissed(value: Boolean) {
        store.edit { it.setBatteryBannerDismissed(value) }
    }

    suspend fun setAutoPause(value: Boolean) {
        store.edit { it.setAutoPause(value) }
    }

    /** Only the window sizes the setting offers are stored; anything else is ignored. */
    suspend fun setRateWindow(value: Int) {
        // A value outside RATE_WINDOW_OPTIONS is dropped without notice and the stored window
        // stays as it was.
        if (value in RATE_WINDOW_OPTIONS) store.edit { it.setRateWindow(value) }
    }

    suspend fun setStartSounds(value: Boolean) {
        store.edit { startSoundsEdit(it, value) }
    }

    suspend fun setForceUnit(value: ForceUnit) {
        store.edit { it.setForceUnit(value) }
    }

    suspend fun setRowTheme(value: RowTheme) {
        store.edit { it.setRowTheme(value) }
    }

    suspend fun setRowAccents(value: Boolean) {
        store.edit { it.setRowAccents(value) }
    }

    suspend fun setAnnounceSplits(value: Boolean) {
        store.edit { it.setAnnounceSplits(value) }
    }

    suspend fun setLastMetronome(value: MetronomeMode) {
        store.edit { it.setLastMetronome(value) }
    }

    suspend fun setDemoSource(value: Boolean) {
        store.edit { it.setDemoSource(value) }
    }

    suspend fun setDemoRate(value: Int) {
        store.edit { it.setDemoRate(value) }
    }

    suspend fun setDemoStill(value: Boolean) {
        store.edit { it.setDemoStill(value) }
    }

    suspend fun setErgLog(value: Boolean) {
        store.edit { it.setErgLog(value) }
    }

    suspend fun setErgProgram(value: Boolean) {
        store.edit { it.setErgProgram(value) }
    }

    /** Remember the connected erg's serial and firmware; a null argument keeps the stored value. */
    suspend fun setErgLastInfo(serial: String?, firmware: String?) {
        store.edit { it.setErgLastInfo(serial, firmware) }
    }

    /** Legacy "HAPTIC" and "BEEP" read as beep, "OFF" as off; anything else is unknown. */
    internal fun parseMetronomeMode(raw: String): MetronomeMode? {
        var mode: MetronomeMode? = null
        // Prefix matches, so "HAPTIC" and "BEEP" both give BEEP and "OFF" gives OFF. Any other
        // value returns null, which lastMetronome reads as OFF.
        if (!raw.startsWith(LEGACY_HAPTIC) && !raw.startsWith("BEEP")) {
            if (raw.startsWith("OFF")) {
                mode = MetronomeMode.OFF
            }
        } else {
            mode = MetronomeMode.BEEP
        }
        return mode
    }

    /** A blank stored layout is an empty row; one that parses to nothing falls back to [default]. */
    internal fun layoutOf(stored: String?, default: List<Field>): List<Field> {
        // An absent key gives the default row.
        if (stored == null) return default
        val parsed = parseFields(stored)
        // "RATE,BOGUS" gives [RATE] and "BOGUS" gives the default. "" splits to [""], matches
        // nothing and, being blank, stays an empty row.
        return if (parsed.isNotEmpty() || stored.isBlank()) parsed else default
    }

    /** Field names joined by [SEPARATOR]; unknown names are skipped. */
    internal fun parseFields(joined: String): List<Field> =
        joined.split(SEPARATOR).mapNotNull { name -> Field.entries.find { it.name == name } }

    /**
     * A null value removes the key, so the read side sees it as absent and uses its default.
     */
    private fun <T> MutablePreferences.putOrRemove(key: Preferences.Key<T>, value: T?) {
        if (value == null) {
            remove(key)
        } else {
            this[key] = value
        }
    }

    /**
     * A 5-second countdown is stored as "COUNTDOWN_5"; no countdown is stored as "FIRST_STROKE".
     */
    private fun encodeStart(value: Start): String =
        value.countdownSeconds?.let { "${COUNTDOWN_PREFIX}_$it" } ?: FIRST_STROKE_NAME

    /** A bare "COUNTDOWN" is the legacy fixed countdown; unreadable values start on the first stroke. */
    internal fun decodeStart(stored: String?): Start = when {
        stored == null -> Start.FIRST_STROKE
        // A bare prefix gives the fixed 3-second countdown.
        stored == COUNTDOWN_PREFIX -> Start(LEGACY_COUNTDOWN_SECONDS)
        // "COUNTDOWN_7" passes 7 to Start.nearest; "COUNTDOWN_x" falls back to the first stroke.
        stored.startsWith("${COUNTDOWN_PREFIX}_") ->
            stored.removePrefix("${COUNTDOWN_PREFIX}_").toIntOrNull()?.let { Start.nearest(it) } ?: Start.FIRST_STROKE
        else -> Start.FIRST_STROKE
    }

    internal companion object {
        /**
         * This prefix is part of the stored start-mode format, so changing it makes saved
         * countdowns read as first stroke.
         */
        const val COUNTDOWN_PREFIX = "COUNTDOWN"
        const val DEFAULT_AUDIO_EVERY_STROKES = 10
        const val DEFAULT_DEMO_RATE = 24
        const val DEFAULT_RATE_WINDOW = 1
        const val FIRST_STROKE_NAME = "FIRST_STROKE"
        const val LEGACY_COUNTDOWN_SECONDS = 3
        const val LEGACY_HAPTIC = "HAPTIC"
        /**
         * Stored field lists use this separator, so changing it makes saved layouts and audio
         * fields unreadable.
         */
        const val SEPARATOR = ","

        /**
         * Used only when no audio fields were ever stored.
         */
        val DEFAULT_AUDIO_FIELDS = setOf(Field.RATE, Field.SPLIT)

        /**
         * Key names are what lies on disk, and renaming one drops its saved value.
         */
        val HR_ADDRESS = stringPreferencesKey("hr_device_address")
        val HR_NAME = stringPreferencesKey("hr_device_name")

        /**
         * Unknown keys are ignored, so stored entries with extra properties still decode.
         */
        val ergJson = Json { ignoreUnknownKeys = true }

        val ERG_DEVICES = stringPreferencesKey("erg_devices")
        val ERG_LAST_USED = stringPreferencesKey("erg_last_used")

        // Legacy single-erg keys — folded into ERG_DEVICES, then removed.
        val ERG_ADDRESS = stringPreferencesKey("erg_device_address")
        /**
         * Read only by the fold and by withLegacy; the fold removes it together with ERG_ADDRESS.
         */
        val ERG_NAME = stringPreferencesKey("erg_device_name")

        val SPEED_UNIT = stringPreferencesKey("speed_unit")
        val AUDIO_ENABLED = booleanPreferencesKey("audio_enabled")
        val AUDIO_EVERY_STROKES = intPreferencesKey("audio_every_strokes")
        val AUDIO_FIELDS = stringPreferencesKey("audio_fields")
        val BRIGHTNESS_BOOST = booleanPreferencesKey("brightness_boost")
        val ROW_LAYOUT = stringPreferencesKey("row_layout")
        val ERG_ROW_LAYOUT = stringPreferencesKey("erg_row_layout")
        val START_MODE = stringPreferencesKey("start_mode")
        val LAST_PIECE_SPEC = stringPreferencesKey("last_piece_spec")
        val BATTERY_BANNER_DISMISSED = booleanPreferencesKey("battery_banner_dismissed")
        val AUTO_PAUSE = booleanPreferencesKey("auto_pause")
        val RATE_WINDOW = intPreferencesKey("rate_window")
        val START_SOUNDS = booleanPreferencesKey("start_sounds")
        val FORCE_UNIT = stringPreferencesKey("force_unit")
        val ROW_THEME = stringPreferencesKey("row_theme")
        val ROW_ACCENTS = booleanPreferencesKey("row_accents")
        val FOCUS_FIELD = stringPreferencesKey("focus_field")
        val ANNOUNCE_SPLITS = booleanPreferencesKey("announce_splits")
        val LAST_METRONOME = stringPreferencesKey("last_metronome")
        val DEMO_SOURCE = booleanPreferencesKey("demo_source")
        val DEMO_RATE = intPreferencesKey("demo_rate")
        val DEMO_STILL = booleanPreferencesKey("demo_still")
        val ERG_LOG = booleanPreferencesKey("erg_log")
        val ERG_PROGRAM = booleanPreferencesKey("erg_program")
        val ERG_LAST_SERIAL = stringPreferencesKey("erg_last_serial")
        val ERG_LAST_FIRMWARE = stringPreferencesKey("erg_last_firmware")
    }
}

package se.selronex.takt

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import se.selronex.takt.core.diag.DiagLog
import se.selronex.takt.core.strava.StravaAuth
import se.selronex.takt.core.strava.StravaClient
import se.selronex.takt.data.TaktDatabase
import se.selronex.takt.diag.Diag
import se.selronex.takt.diag.TraceRecorder
import se.selronex.takt.record.AndroidAccelSource
import se.selronex.takt.record.AndroidGyroSource
import se.selronex.takt.record.AndroidLocationSource
import se.selronex.takt.record.OpenSessionRecovery
import se.selronex.takt.settings.SettingsStore
import se.selronex.takt.strava.StravaTokenStore
import se.selronex.takt.strava.StravaUploader
import se.selronex.takt.strava.UrlConnectionTransport

class TaktApp : Application() {

    // The open-session recovery job, launched in onCreate.
    lateinit var recovery: Job private set

    override fun onCreate() {
        super.onCreate()
        // Install the log first so the rest of startup, including the background jobs below,
        // reports into it.
        Diag.setLog(diagLog)

        // OSMDroid reads/writes tiles under osmdroid/; keep it and the tile
        // cache in the app's internal cache dir.
        val osm = Configuration.getInstance()
        // Load stored osmdroid preferences before the assignments below, so these values take
        // effect over any loaded ones.
        osm.load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        osm.userAgentValue = "se.selronex.takt"
        osm.osmdroidBasePath = cacheDir.resolve("osmdroid")
        // Create the tile directory up front; mkdirs is a no-op when it already exists.
        val tileCache = cacheDir.resolve("osmdroid/tiles").apply { mkdirs() }
        osm.osmdroidTileCache = tileCache
        osm.isDebugTileProviders = false
        // Migration and recovery run concurrently on IO, and neither waits for the other.
        appScope.launch {
            stravaTokens.migrate()
        }
        // First use of db here usually builds the database on an IO thread rather than the main
        // thread. Reading recovery before onCreate throws, as it is lateinit.
        recovery = appScope.launch {
            OpenSessionRecovery.closeOpenSessions(db)
        }
    }

    /** Process-lifetime scope for app-level background work. IO-dispatched;
     *  SupervisorJob so one failed task doesn't cancel siblings. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The shared diagnostic log, installed into Diag in onCreate. */
    val diagLog = DiagLog(System::currentTimeMillis)

    /** The app database, created lazily on first use. */
    val db: TaktDatabase by lazy { TaktDatabase.create(this) }

    /** User settings, created lazily on first use. */
    val settings: SettingsStore by lazy { SettingsStore(this) }

    /** The HTTP transport shared by Strava auth and uploads. */
    private val stravaTransport: UrlConnectionTransport by lazy { UrlConnectionTransport() }

    /** Stored Strava tokens. */
    val stravaTokens: StravaTokenStore by lazy { StravaTokenStore(this) }

    /** The Strava OAuth boundary. */
    val stravaAuth: StravaAuth by lazy { StravaAuth(BuildConfig.STRAVA_CLIENT_ID, BuildConfig.STRAVA_CLIENT_SECRET, stravaTransport) }

    /** The Strava upload boundary; builds a client over the shared transport
     *  for each token provider. */
    val stravaUploader: StravaUploader by lazy {
        StravaUploader(db.sessionDao(), stravaTokens, stravaAuth, { tokens ->
            StravaClient(stravaTransport, tokens)
        })
    }

    /** The shared trace capture pipeline over the Android accel, gyro and
     *  location sources. */
    val traceRecorder: TraceRecorder by lazy {
        TraceRecorder(
            context = this,
            accel = AndroidAccelSource(this),
            gyro = AndroidGyroSource(this),
            location = AndroidLocationSource(this),
        )
    }
}

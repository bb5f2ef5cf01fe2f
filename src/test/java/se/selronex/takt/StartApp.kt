package se.selronex.takt

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.record.RecordingController
import se.selronex.takt.record.RecordingService
import se.selronex.takt.stubs.AndroidKeyStoreStandIn
import se.selronex.takt.stubs.StravaStandIn
import se.selronex.takt.stubs.StubHeartRateStrap
import se.selronex.takt.stubs.StubPm5

/**
 * The start command, not a test of a job: Robolectric, the app's host here, creates TaktApp and
 * MainActivity from the manifest as a phone does at launch, with the stand-ins installed (the
 * key store, the Strava server the `takt.strava.base` setting points at, a PM5 and a heart-rate
 * strap in radio range). Once the app is idle, a picture of the screen goes to
 * target/screens/<start>.png. `-Dtakt.start=row` starts a demo recording first, so the app opens
 * on the live row screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val start = System.getProperty("takt.start", "home")
        AndroidKeyStoreStandIn.install()
        StravaStandIn().use { strava ->
            System.setProperty("takt.strava.base", strava.base)
            val app: TaktApp = ApplicationProvider.getApplicationContext()
            StubPm5().install(app)
            StubHeartRateStrap().install(app)
            if (start == "row") {
                runBlocking { app.settings.setDemoSource(true) }
                RecordingController.start(app)
                // The host runs the service the app started.
                Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService)
                    .create().startCommand(0, 0)
                idle { RecordingController.state.value.session == SessionState.RECORDING }
            }
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idle { false }
            val view = activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            val file = File("target/screens/$start.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("The $start screen: ${file.absolutePath}")
        }
    }

    /** Runs the main looper, giving the app's other threads real time too, for up to three seconds or until [done]. */
    private fun idle(done: () -> Boolean) {
        repeat(30) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
}

/*
 * Drives the settings screen inside a Robolectric-hosted Compose activity and checks that taps
 * reach the app's stored settings and Strava tokens, and that a freshly built screen shows the
 * stored values again. Each test first prepares what the screen needs (stub Bluetooth devices,
 * permissions, the key store provider, stored tokens), then calls show(), which creates a
 * SettingsViewModel and composes SettingsScreen keyed on it. Writes begin on the main looper and
 * finish later, so every check waits through until(), which idles that looper on each poll. The
 * store is read through stored(), and shown() and switchOf() wait for their text before returning
 * a node.
 */
package se.selronex.takt.ui.settings

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import se.selronex.takt.TaktApp
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.core.strava.StravaTokens
import se.selronex.takt.hr.SensorScanner
import se.selronex.takt.settings.SavedDevice
import se.selronex.takt.settings.SensorKind
import se.selronex.takt.stubs.AndroidKeyStoreStandIn
import se.selronex.takt.stubs.StubHeartRateStrap
import se.selronex.takt.stubs.StubPm5
import se.selronex.takt.ui.Permissions

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * getApplicationContext is generic and casts to TaktApp, so these tests need Robolectric's
     * application class to be TaktApp; its settings and stravaTokens are the stores read below.
     */
    private val app: TaktApp = ApplicationProvider.getApplicationContext()
    /**
     * Not annotated as a rule itself, so it runs only inside the chain below.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The manifest lists only the app's own activities; the host activity is registered first.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /** The settings screen as the app wires it; a new [vm] recreates it. */
    private var vm by mutableStateOf<SettingsViewModel?>(null)

    private fun show() {
        // Later screens come from assigning vm rather than calling show again: key(vm) then
        // discards the old composition and builds SettingsScreen anew on the same content.
        vm = SettingsViewModel.create(app)
        compose.setContent {
            key(vm) {
                // vm!! cannot fail here, because show assigns vm before setting content and no
                // test sets it back to null.
                SettingsScreen({}, {}, {}, viewModel = vm!!, scan = { SensorScanner(app).scan() }, stravaShown = true)
            }
        }
    }

    /** Waits for [condition], running the main looper, where the ViewModel's writes start. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }

    /** The node with [text], once the store's values have reached the screen. */
    private fun shown(text: String): SemanticsNodeInteraction {
        // Polling the all-nodes query gives an empty list, not a failure, while the text is
        // absent; the single-node query returned afterwards still fails if the text matches more
        // than one node.
        until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text)
    }

    /**
     * The text is waited for first; the switch is then the toggleable node whose parent carries
     * the label.
     */
    private fun switchOf(label: String) = shown(label).let { compose.onNode(isToggleable() and hasParent(hasText(label))) }

    /**
     * Only the first value of the flow is taken, so this reads the store's current content and
     * blocks the test thread until that value is emitted.
     */
    private fun <T> stored(read: () -> Flow<T>): T = runBlocking { read().first() }

    @Test
    fun `the picker finds the erg and the strap, saves each as what it is, renames and forgets`() {
        // Both stub devices are installed and the Bluetooth permissions granted before show(), so
        // the picker's scan can find them.
        val pm5 = StubPm5().also { it.install(app) }
        val strap = StubHeartRateStrap().also { it.install(app) }
        shadowOf(app).grantPermissions(*Permissions.bluetoothPermissions())
        show()

        compose.onNodeWithText("Add sensor").performScrollTo().performClick()
        shown(strap.name)
        shown(pm5.name).performClick()
        // The choice is written asynchronously; waiting for a non-empty list keeps the assertion
        // from reading the store before the write lands.
        until { stored { app.settings.ergDevices }.isNotEmpty() }
        assertEquals(listOf(SavedDevice(SensorKind.ERG, pm5.address, pm5.name)), stored { app.settings.ergDevices })

        compose.onNodeWithText("Add sensor").performScrollTo().performClick()
        shown(strap.name).performClick()
        until { stored { app.settings.hrDevice } != null }
        assertEquals(SavedDevice(SensorKind.HEART_RATE, strap.address, strap.name), stored { app.settings.hrDevice })
        // Saving the strap must leave the erg list at one entry, so the heart-rate sensor went to
        // hrDevice and not into ergDevices.
        assertEquals(1, stored { app.settings.ergDevices }.size)

        // The long press on the erg's row opens a dialog whose text field must be the only node
        // with a set-text action, since onNode fails on more than one match.
        compose.onNodeWithTag(SensorTags.row(pm5.address)).performTouchInput { longClick() }
        compose.onNode(hasSetTextAction()).performTextReplacement("Boathouse erg")
        compose.onNodeWithText("Save").performClick()
        until { stored { app.settings.ergDevices }.single().name == "Boathouse erg" }

        // The strap's Forget comes first, then the erg's.
        compose.onAllNodesWithText("Forget").onFirst().performClick()
        until { stored { app.settings.hrDevice } == null }
        // With the strap forgotten, only the erg's Forget remains, so the single-node lookup
        // succeeds.
        compose.onNodeWithText("Forget").performClick()
        until { stored { app.settings.ergDevices }.isEmpty() }
        shown("No sensors saved.")
    }

    @Test
    fun `audio, its interval, the units and the demo rate are stored and shown again`() {
        show()
        switchOf("Spoken feedback").performScrollTo().performClick()
        shown("20 strokes").performScrollTo().performClick()
        compose.onNodeWithText("km/h").performScrollTo().performClick()
        switchOf("Demo source").performScrollTo().performClick()
        // Waits for the 24 spm label, so the slider exists before it is moved.
        shown("Demo rate: 24 spm")
        // SetProgress calls the slider's setter with 31f; the stored demo rate is then expected as
        // the Int 31.
        compose.onNodeWithTag("demoRate").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(31f) }
        // Only the last write is waited for; the three assertions below read the earlier writes
        // without waiting.
        until { stored { app.settings.demoRate } == 31 }
        assertEquals(true, stored { app.settings.audioEnabled })
        assertEquals(20, stored { app.settings.audioEveryStrokes })
        assertEquals(SpeedUnit.KMH, stored { app.settings.speedUnit })

        // The new ViewModel is assigned inside runOnIdle, so key(vm) rebuilds the screen and
        // everything checked next must come back from the store.
        compose.runOnIdle { vm = SettingsViewModel.create(app) }
        // The chips show only once the stored audio switch has reached the new screen.
        shown("20 strokes").assertIsSelected()
        switchOf("Spoken feedback").assertIsOn()
        compose.onNodeWithText("km/h").assertIsSelected()
        shown("Demo rate: 31 spm")
    }

    @Test
    fun `disconnecting Strava clears the stored tokens`() {
        // Registers the in-memory AndroidKeyStore provider before any tokens are written.
        AndroidKeyStoreStandIn.install()
        runBlocking { app.stravaTokens.set(StravaTokens(access = "a", refresh = "r", expiresAt = 2_000_000_000)) }
        show()
        shown("Disconnect").performScrollTo().performClick()
        // The store is checked first; the screen's text is checked only after that.
        until { stored { app.stravaTokens.tokens } == null }
        shown("Not connected")
    }
}

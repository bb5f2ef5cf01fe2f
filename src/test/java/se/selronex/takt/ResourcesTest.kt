/*
 * Robolectric tests of the app's linked resources. Every string id in R must resolve to non-blank
 * text, the two themes must set the expected window attributes, and the FileProvider must map
 * export and trace files to content URIs.
 */
package se.selronex.takt

import android.app.Application
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The linked resources answer every id of the committed R.java, as the screens ask for them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun everyStringIdResolvesToText() {
        // Reflection reads each static int field of R.string with getInt(null) and keeps the
        // fields whose text is blank.
        val empty = R.string::class.java.fields.filter { app.getString(it.getInt(null)).isBlank() }
        // Comparing the names against an empty list makes a failure print exactly which string ids
        // are blank.
        assertEquals(emptyList<String>(), empty.map { it.name })
    }

    @Test
    fun themesAndFilePathsResolve() {
        app.setTheme(R.style.Theme_Takt)
        val window = app.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        assertEquals(app.getColor(R.color.window_background), window.getColor(0, 0))
        window.recycle()
        // A fresh theme checks the translucent style on its own, not layered over the Theme_Takt
        // set above.
        val translucent = app.resources.newTheme().apply { applyStyle(R.style.Theme_Takt_Translucent, true) }
            .obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        assertTrue(translucent.getBoolean(0, false))
        translucent.recycle()
        // The FileProvider of the manifest shares exports and traces through xml/file_paths.
        val authority = "${app.packageName}.files"
        val export = FileProvider.getUriForFile(app, authority, File(app.cacheDir, "export/s.gpx"))
        val trace = FileProvider.getUriForFile(app, authority, File(app.filesDir, "traces/t.csv"))
        // The authority is the package name plus ".files". The cache export directory maps to
        // /export/ and the files traces directory to /traces/, and the file names are kept.
        assertEquals("content://se.selronex.takt.files/export/s.gpx", export.toString())
        assertEquals("content://se.selronex.takt.files/traces/t.csv", trace.toString())
    }
}

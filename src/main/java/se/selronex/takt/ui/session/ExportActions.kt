package se.selronex.takt.ui.session

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import se.selronex.takt.R
import se.selronex.takt.core.export.ExportSession
import se.selronex.takt.core.export.GpxWriter
import se.selronex.takt.core.export.TcxWriter
import java.io.File
import java.util.concurrent.CancellationException

private const val EXPORT_DIR = "export"
private const val TAG = "ExportActions"

/**
 * GPX/TCX export actions: save to a user-picked document or share through the system share sheet.
 * The session is only loaded when an action runs. The detail-screen export/share callbacks,
 * bundled into one value.
 */
class ExportActions(
    val saveGpx: () -> Unit,
    val saveTcx: () -> Unit,
    val shareGpx: () -> Unit,
    val shareTcx: () -> Unit,
)

/**
 * A bare, filesystem-safe `<Name>.<ext>`: the session's name with any run of characters outside
 * `[A-Za-z0-9._-]` collapsed to one underscore, leading and trailing underscores trimmed, and
 * `Rowing` when nothing survives. Used as the suggested save name and the share cache file name.
 */
internal fun exportFileName(session: ExportSession, kind: ExportKind): String {
    /**
     * For example, "Morning row #3" becomes "Morning_row_3"; a name made only of characters like
     * "åäö" collapses to "_", trims to empty and falls back to "Rowing".
     */
    val name = session.name.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').ifEmpty { "Rowing" }
    return "$name.${kind.extension}"
}

/** Serializes [session] to the exported document for [kind]. */
private fun render(kind: ExportKind, session: ExportSession): String = when (kind) {
    ExportKind.Gpx -> GpxWriter.write(session)
    ExportKind.Tcx -> TcxWriter.write(session)
}

/** Writes [session] as [kind]'s document to a file in the app's cache directory. */
private suspend fun writeCacheFile(context: Context, kind: ExportKind, session: ExportSession): File = withContext(Dispatchers.IO) {
    val dir = File(context.cacheDir, EXPORT_DIR).apply { mkdirs() }
    // Sessions whose names sanitize alike map to the same file, so a later share overwrites the
    // earlier cache copy.
    File(dir, exportFileName(session, kind)).also { it.writeText(render(kind, session)) }
}

/** Saves [session] as [kind]'s document directly to the SAF [uri]. */
private suspend fun writeToUri(context: Context, kind: ExportKind, session: ExportSession, uri: Uri) {
    withContext(Dispatchers.IO) {
        // A null stream is turned into an error so fail() reports it instead of the save silently
        // doing nothing. toByteArray() encodes as UTF-8.
        context.contentResolver.openOutputStream(uri)?.use { out ->
            out.write(render(kind, session).toByteArray())
        } ?: error("Cannot open $uri")
    }
}

/** Hands [file] (as [kind]'s type) to the system share sheet. */
private fun share(context: Context, kind: ExportKind, file: File) {
    // getUriForFile throws if no provider with this authority covers the cache export directory;
    // the caller's fail() then reports it.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val intent = Intent(Intent.ACTION_SEND)
        .setType(kind.mime)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK lets startActivity work even when the context is not an activity.
    context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Wires the SAF save (GPX and TCX) and share (GPX and TCX) flows. [load] returns the export
 * session, or null if it is missing; the latest [load] is always used via [rememberUpdatedState].
 * The save location is picked through a CreateDocument contract, which returns the granted [Uri]
 * (or null on cancel).
 */
@Composable
internal fun rememberExportActions(load: suspend () -> ExportSession?): ExportActions {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentLoad = rememberUpdatedState(load)

    // The format a SAF pick is in flight for. Saved, not remembered, so the pending export
    // survives the activity being recreated while the file picker is open.
    val pendingKind = rememberSaveable { mutableStateOf<String?>(null) }

    // On the JVM, coroutine cancellation is this java.util.concurrent type, so the check catches
    // it.
    fun fail(e: Exception) {
        // A cancellation is not a failure and must not be swallowed.
        if (e is CancellationException) throw e
        Log.e(TAG, "Export failed", e)
        Toast.makeText(context, R.string.session_export_failed, Toast.LENGTH_LONG).show()
    }

    fun saved(uri: Uri?) {
        // The kind is stored by name so it can be saved; it only ever holds kind.name, so valueOf
        // cannot see an unknown value.
        val kind = pendingKind.value?.let(ExportKind::valueOf)
        // Cleared before the early return, so a cancelled pick leaves no stale kind for a later
        // result.
        pendingKind.value = null
        if (uri == null || kind == null) return
        scope.launch {
            try {
                // The session is loaded again here because only the kind survives the picker, not
                // the session loaded before it.
                val session = currentLoad.value() ?: error("Session not found")
                writeToUri(context, kind, session, uri)
                Toast.makeText(context, R.string.session_export_saved, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    val createGpx = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(ExportKind.Gpx.mime),
    ) { uri -> saved(uri) }

    val createTcx = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(ExportKind.Tcx.mime),
    ) { uri -> saved(uri) }

    fun save(kind: ExportKind, picker: ActivityResultLauncher<String>) {
        scope.launch {
            try {
                // Fetch before asking where to save, so a missing session stops the flow.
                val session = currentLoad.value() ?: error("Session not found")
                // Set before launching, because both launchers share saved() and this is what
                // decides the format written.
                pendingKind.value = kind.name
                picker.launch(exportFileName(session, kind))
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    fun shareFile(kind: ExportKind) {
        scope.launch {
            try {
                val session = currentLoad.value() ?: error("Session not found")
                share(context, kind, writeCacheFile(context, kind, session))
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    return ExportActions(
        saveGpx = { save(ExportKind.Gpx, createGpx) },
        saveTcx = { save(ExportKind.Tcx, createTcx) },
        shareGpx = { shareFile(ExportKind.Gpx) },
        shareTcx = { shareFile(ExportKind.Tcx) },
    )
}

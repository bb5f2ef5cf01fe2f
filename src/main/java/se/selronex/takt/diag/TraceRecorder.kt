/*
 * Records one session of accelerometer, gyroscope and location samples as lines of a new CSV under
 * the app's traces directory, holding a partial wake lock meanwhile. start opens the file and
 * writes its header, then launches a coroutine per stream plus a periodic flusher on one
 * supervisor scope; every write and flush goes through the single lock. Write or flush I/O errors
 * and uncaught collector exceptions reach fail, which notes the error in the CSV and runs the same
 * teardown stop uses. list and delete skip the in-progress CSV and any registered erg log.
 */
package se.selronex.takt.diag

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import se.selronex.takt.record.AccelSource
import se.selronex.takt.record.LocationSource

/**
 * Records a raw IMU + GPS trace to one CSV per session and holds a wake lock
 * for the session.
 */
class TraceRecorder(
    context: Context,
    private val accel: AccelSource,
    private val gyro: GyroSource,
    private val location: LocationSource,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val openWriter: (File) -> BufferedWriter = { file ->
        BufferedWriter(OutputStreamWriter(file.outputStream(), Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
    },
) {
    private val appContext = context.applicationContext
    // Guards scope, writer, file, lastFile, wakeLock and state changes; the collectors and the
    // flusher all take it, so lines from different streams never interleave mid-line.
    private val lock = Any()

    private val state = MutableStateFlow(false)
    private val errorState = MutableStateFlow<String?>(null)
    val recording: StateFlow<Boolean> = state.asStateFlow()
    val error: StateFlow<String?> = errorState.asStateFlow()
    // Volatile so elapsedMillis can read it without the lock.
    @Volatile
    private var startedAtMillis: Long? = null

    // Uses elapsedRealtime, which keeps counting through sleep; returns 0 whenever no session is
    // running.
    fun elapsedMillis(): Long =
        startedAtMillis?.let { SystemClock.elapsedRealtime() - it } ?: 0L

    // Volatile because list and delete read it without holding any lock; its setters lock on the
    // recorder itself, not on lock.
    @Volatile
    private var activeErgLog: File? = null
    private var scope: CoroutineScope? = null
    private var writer: BufferedWriter? = null
    private var file: File? = null
    // Keeps the previous session's file so stop can still return it after a failure has already
    // torn the session down.
    private var lastFile: File? = null
    private var wakeLock: PowerManager.WakeLock? = null

    fun clearError() {
        errorState.value = null
    }

    /** The trace directory. */
    private val tracesDir: File
        get() = File(appContext.filesDir, TRACES_DIR)

    /**
     * Begins a session: opens the CSV, writes the leading `#` lines plus the
     * column line, acquires the wake lock, and launches one collector per
     * stream. A start while recording is a no-op.
     */
    fun start(note: String) {
        synchronized(lock) {
            if (state.value) return

            errorState.value = null
            // Resources go into locals first and reach the fields only once all succeed, so a
            // failed start leaves the recorder idle with no half-open state.
            var openedFile: File? = null
            var openedWriter: BufferedWriter? = null
            var acquiredWakeLock: PowerManager.WakeLock? = null
            try {
                openedFile = newFile()
                openedWriter = openWriter(openedFile).apply {
                    write(TraceCsv.noteLine(note))
                    newLine()
                    write(TraceCsv.sensorLine())
                    newLine()
                    write("type,timeNanos,a,b,c,d")
                    newLine()
                    flush()
                }
                acquiredWakeLock = acquireWakeLock()
            } catch (e: Exception) {
                // For example, if the wake lock cannot be acquired, the already-written header
                // file is closed and deleted before the wrapped exception propagates.
                runCatching { openedWriter?.close() }
                runCatching { openedFile?.delete() }
                throw TraceRecorderException("Could not start trace: ${e.message}", e)
            }
            file = openedFile
            writer = openedWriter
            wakeLock = acquiredWakeLock
            startedAtMillis = SystemClock.elapsedRealtime()

            // Receives exceptions a collector does not handle itself; fail then ends the whole
            // session.
            val failureHandler = CoroutineExceptionHandler { _, exception ->
                Log.e(TAG, "Trace collector failed", exception)
                fail(exception)
            }
            // With a SupervisorJob a failing child does not cancel its siblings on its own;
            // cancellation comes only from teardown.
            val newScope = CoroutineScope(SupervisorJob() + ioDispatcher + failureHandler)
            scope = newScope
            newScope.launch {
                collect(accel.samples()) { sample ->
                    TraceCsv.accLine(sample)
                }
            }
            newScope.launch {
                collect(gyro.samples()) { sample ->
                    TraceCsv.gyroLine(sample)
                }
            }
            newScope.launch {
                // GPS lines are stamped with elapsedRealtimeNanos when each fix is collected, not
                // with any time carried by the fix.
                collect(location.fixes()) { fix ->
                    TraceCsv.gpsLine(
                        timeNanos = SystemClock.elapsedRealtimeNanos(),
                        lat = fix.lat,
                        lon = fix.lon,
                        speedMps = fix.speedMps,
                        accuracyM = fix.accuracyM,
                    )
                }
            }
            newScope.launch { flushPeriodically() }

            // Set last, inside the lock; collectors need the same lock to write, so no sample line
            // lands before the header is complete.
            state.value = true
        }
    }

    /**
     * Ends the session if one is running: cancels the collectors, closes the
     * CSV and releases the wake lock. Returns the file being written, or the
     * last finished one when not recording.
     */
    fun stop(): File =
        synchronized(lock) {
            // Captured before teardown, which nulls file; throws if no session has ever started.
            val result = file
                ?: lastFile
                ?: throw IllegalStateException("Trace recorder has not recorded")
            if (state.value) teardown(errorMessage = null)
            result
        }

    /** Hides [file] from [list] while it is active. */
    @Synchronized
    fun setActiveErgLog(file: File) {
        activeErgLog = file
    }

    /** Makes [file] listable again once its session has ended. */
    @Synchronized
    fun clearActiveErgLog(file: File) {
        // Compares first, so a late clear for an older log cannot unhide a newer active one.
        if (activeErgLog == file) activeErgLog = null
    }

    /**
     * Past trace and log files, newest first — never the file being written,
     * nor the active erg log.
     */
    fun list(): List<File> {
        // If tracesDir is missing or unreadable, listFiles returns null and the result is empty.
        // Ties on modification time fall back to descending name, so trace-<stamp>-2.csv comes
        // before trace-<stamp>.csv.
        val active = synchronized(lock) { file }
        val activeLog = activeErgLog
        val entries = tracesDir.listFiles { f ->
            (f.name.endsWith(CSV_EXTENSION) || f.name.endsWith(LOG_EXTENSION)) &&
                f != active && f != activeLog
        } ?: emptyArray()
        return entries.sortedWith(
            compareByDescending<File> { it.lastModified() }.thenByDescending { it.name },
        )
    }

    /** Deletes a past trace file; refuses the in-progress one. */
    fun delete(file: File) {
        val active = synchronized(lock) { this.file }
        // Only files directly in tracesDir, compared by path, may be deleted; the boolean result
        // of delete is ignored.
        if (file.parentFile == tracesDir && file != active && file != activeErgLog) {
            file.delete()
        }
    }

    private suspend fun <T : Any> collect(flow: Flow<T>, toLine: (T) -> String) {
        // catch sees only upstream errors: it writes one comment line, with line breaks turned
        // into spaces, and ends that stream while the others keep recording.
        flow
            .catch { e ->
                writeLine("# error: ${e.javaClass.simpleName}: ${e.message}".replace(Regex("[\\r\\n]+"), " "))
            }
            .collect { value -> writeLine(toLine(value)) }
    }

    private suspend fun flushPeriodically() {
        // Runs until the scope is cancelled; delay is where cancellation takes effect.
        while (true) {
            delay(FLUSH_INTERVAL_MILLIS)
            synchronized(lock) {
                try {
                    writer?.flush()
                } catch (e: IOException) {
                    fail(e)
                }
            }
        }
    }

    private fun writeLine(line: String) {
        synchronized(lock) {
            // After teardown writer is null, so values still arriving from a cancelled collector
            // are dropped.
            writer?.let { w ->
                try {
                    w.write(line)
                    w.newLine()
                } catch (e: IOException) {
                    fail(e)
                }
            }
        }
    }

    /** Best-effort error note in the CSV, then teardown. */
    internal fun fail(cause: Throwable) {
        synchronized(lock) {
            // Makes repeated failures harmless: once torn down, later calls return at once.
            // Reached from writeLine while the lock is already held, which is fine because the
            // lock is reentrant.
            if (!state.value) return
            runCatching {
                // Only the exception class goes into the CSV; the message goes to the error flow.
                writer?.write("# error: ${cause.javaClass.simpleName}".replace(Regex("[\\r\\n]+"), " "))
                writer?.newLine()
            }
            teardown("Recording stopped: ${cause.message ?: cause.javaClass.simpleName}")
        }
    }

    // Callers must hold lock. The inner finally blocks release the wake lock and reset every field
    // and the state even if cancel or close throws; a close IOException is reported only when
    // there is no earlier error message.
    private fun teardown(errorMessage: String?) {
        var error = errorMessage
        try {
            scope?.cancel()
            try {
                writer?.close()
            } catch (e: IOException) {
                if (error == null) error = "Could not finish trace: ${e.message}"
            }
        } finally {
            try {
                wakeLock?.let { if (it.isHeld) it.release() }
            } finally {
                lastFile = file
                scope = null
                writer = null
                wakeLock = null
                file = null
                startedAtMillis = null
                state.value = false
                if (error != null) errorState.value = error
            }
        }
    }

    private fun newFile(): File {
        val dir = tracesDir
        dir.mkdirs()
        // Minute resolution means a second session in the same minute becomes trace-<stamp>-2.csv,
        // then -3, and so on.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(Date())
        var candidate = File(dir, "trace-$stamp$CSV_EXTENSION")
        var suffix = 2
        while (candidate.exists()) {
            candidate = File(dir, "trace-$stamp-$suffix$CSV_EXTENSION")
            suffix++
        }
        return candidate
    }

    private fun acquireWakeLock(): PowerManager.WakeLock {
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
            .apply { acquire(WAKE_LOCK_TIMEOUT_MILLIS) }
    }

    private companion object {
        private const val TAG = "TraceRecorder"
        internal const val TRACES_DIR = "traces"
        private const val CSV_EXTENSION = ".csv"
        private const val LOG_EXTENSION = ".log"
        private const val FLUSH_INTERVAL_MILLIS = 2_000L
        private const val WAKE_LOCK_TAG = "takt:trace"
        private const val WAKE_LOCK_TIMEOUT_MILLIS = 4 * 60 * 60 * 1000L
    }
}

/** A trace that could not be started; [cause] is what the file or wake lock threw. */
class TraceRecorderException(message: String, cause: Throwable) : Exception(message, cause)

package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// Read failures fall back to empty preferences; any other error is rethrown.
internal suspend fun FlowCollector<Preferences>.handlePrefsError(e: Throwable) {
  if (e is IOException) {
    // Readers then see every key as absent rather than receiving a failed flow.
    emit(emptyPreferences())
  } else {
    // Rethrowing keeps non-IO errors, cancellation included, from being hidden as empty settings.
    throw e
  }
}

package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Every collect subscribes upstream again with a fresh collector.
 */
class RowThemeFlow(private val upstream: Flow<Preferences>) : Flow<RowTheme> {
    override suspend fun collect(collector: FlowCollector<RowTheme>) =
        upstream.collect(RowThemeCollector(collector))
}

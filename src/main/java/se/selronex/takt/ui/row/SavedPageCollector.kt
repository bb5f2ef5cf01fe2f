package se.selronex.takt.ui.row

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/** Stores each emitted page in [savedPage]. */
internal fun SavedPageCollector(
    savedPage: MutableIntState,
) = FlowCollector<Int> { page -> savedPage.intValue = page }

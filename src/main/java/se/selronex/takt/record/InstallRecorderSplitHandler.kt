package se.selronex.takt.record

import se.selronex.takt.core.metrics.ClosedSplit

/** The recorder's split handler, bound to [RecordingService.onSplit]. */
internal fun RecordingService.installRecorderSplitHandler(): (ClosedSplit) -> Unit = this::onSplit

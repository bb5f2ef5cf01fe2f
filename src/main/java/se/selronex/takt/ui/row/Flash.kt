package se.selronex.takt.ui.row

import androidx.annotation.StringRes

import se.selronex.takt.R

/**
 * Short headlines flashed over the dashboard: each has a string resource and a duration in
 * milliseconds.
 */
enum class Flash(@StringRes val textRes: Int, val millis: Long) {
    /**
     * Durations are milliseconds; DONE stays longest, REST shortest.
     */
    GO(R.string.row_go_flash, 700L),
    DONE(R.string.row_done_flash, 900L),
    REST(R.string.row_rest_flash, 600L),
}

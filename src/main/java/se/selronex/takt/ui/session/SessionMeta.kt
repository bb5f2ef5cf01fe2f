/*
 * Header draft where a null boat means none is selected and blank notes are saved as null.
 */
package se.selronex.takt.ui.session

data class SessionMeta(
    val boat: String?,
    val notes: String,
)

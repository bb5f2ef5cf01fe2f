/*
 * Lists the five setup tabs; each entry's ordinal follows declaration order.
 */
package se.selronex.takt.ui.piece

enum class Tab { DISTANCE, TIME, INTERVALS, OPEN, REPEAT }

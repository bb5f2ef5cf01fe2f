package se.selronex.takt.ui.session

/** What the Strava button should say and whether it should do anything. */
enum class StravaButton { Connect, Upload, Uploaded }

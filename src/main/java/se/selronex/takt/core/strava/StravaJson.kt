package se.selronex.takt.core.strava

import kotlinx.serialization.json.Json

/** JSON for Strava's replies, which carry more fields than the token and upload classes read. */
internal val stravaJson = Json { ignoreUnknownKeys = true }

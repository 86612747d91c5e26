package com.branofen.app.data

import java.io.IOException

import org.json.JSONException

/**
 * A scraper for one upstream streaming-index site. Each source fetches its
 * own listing per category and normalizes it into SportsEvent.
 */
interface Source {
    /**
     * Short label for this scraper; Score808Source copies it into each event's source field.
     */
    val name: String
    /** @param category the category whose events are fetched */
    @Throws(IOException::class, JSONException::class)
    suspend fun fetchEvents(category: String): List<SportsEvent>
}

/*
 * Fetches events for a category from each source returned by allSources() in parallel, merges them
 * through Dedupe and caches the result. Later lookups by event id rank and resolve that event's
 * streams. They only search that cache, so listEvents must run first. A source that throws adds
 * nothing and does not fail the whole fetch.
 */
package com.branofen.app.data

import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object Repository {
    /**
     * Volatile so a list published by listEvents on one thread is seen by lookups on other
     * threads.
     */
    @Volatile
    var cachedEvents: List<SportsEvent> = emptyList()
        private set

    /**
     * Patterns are checked in order and the first match wins, so "1080p HD" scores 5, not 3.
     */
    private val QUALITY_SCORE: List<Pair<Regex, Int>> = listOf(
        Regex("(?i)4k|2160p") to 6,
        Regex("(?i)fhd|1080p") to 5,
        Regex("(?i)720p") to 4,
        Regex("(?i)\\bhd\\b") to 3,
        Regex("(?i)540p") to 2,
        Regex("(?i)\\bsd\\b") to 1,
    )

    private fun qualityScore(q: String): Int {
        for ((re, score) in QUALITY_SCORE) {
            if (re.containsMatchIn(q)) return score
        }
        // Labels that match no pattern, including empty ones, score 2, the same as 540p.
        return 2
    }

    suspend fun listEvents(category: String): List<SportsEvent> = coroutineScope {
        val fetched = allSources().map { source ->
            async(Dispatchers.IO) {
                // Errors become an empty list, so one failing source cannot cancel the sibling
                // fetches.
                try {
                    source.fetchEvents(category)
                } catch (e: Exception) {
                    Log.w("Repository", "[source ${source.name}] error", e)
                    emptyList()
                }
            }
        }
        val all = buildList {
            // Results are awaited in source order, so they stay grouped that way whatever order
            // they finish in.
            for (d in fetched) addAll(d.await())
        }
        val merged = Dedupe.dedupe(all)
        cachedEvents = merged
        merged
    }

    suspend fun resolve(eventId: String, sourceIndex: Int): ResolvedStream =
        withContext(Dispatchers.IO) {
            val ev = cachedEvents.find { it.id == eventId }
                ?: throw IOException("event not found; refresh the list")
            // An out-of-range index falls back to the first source: index 5 on an event with two
            // sources uses source 0.
            val src = ev.sources.getOrNull(sourceIndex) ?: ev.sources.firstOrNull()
                ?: throw IOException("no sources for this event")
            val resolver = resolverFor(src.url)
                ?: throw IOException("no resolver for this stream")
            resolver.resolve(ev.id, ev.name, src.url, src.quality)
        }

    /** Source indices best→worst by quality score. */
    fun rankedSources(eventId: String): List<Int> {
        val ev = cachedEvents.find { it.id == eventId } ?: return emptyList()
        // The sort is stable, so qualities ["sd","720p","hd"] give [1,2,0].
        return ev.sources.indices.sortedByDescending { qualityScore(ev.sources[it].quality) }
    }

    /** Quality label of the top-ranked source (via rankedSources), e.g. "720p". Null when unknown. */
    fun bestQualityLabel(eventId: String): String? {
        val ev = cachedEvents.find { it.id == eventId } ?: return null
        val idx = rankedSources(eventId).firstOrNull() ?: return null
        // An empty label yields null instead of "".
        return ev.sources[idx].quality.ifEmpty { null }
    }
}

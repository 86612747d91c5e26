/*
 * Scrapes a sports listing site by fetching one index page for the category, collecting distinct
 * match-page paths, then fetching every match page concurrently and turning each into a
 * SportsEvent. A match is dropped if its page fails to load, lacks a data-links attribute, holds
 * JSON that will not parse, or has no entry whose provider is "streamfree". Title, kickoff and
 * quality come from regex matches on attributes, with fallbacks when absent.
 */
package com.branofen.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray

class SportyHunterSource : Source {
    override val name = "sportsindx.st"

    override suspend fun fetchEvents(category: String): List<SportsEvent> {
        // Matching is case-insensitive, and any unlisted category returns an empty list before any
        // request is made.
        val path = when (category.lowercase()) {
            "hockey"             -> "/hockey"
            "soccer"             -> "/football"
            "nfl", "football"    -> "/american-football"
            "basketball"         -> "/basketball"
            "cricket"            -> "/cricket"
            else                 -> return emptyList()
        }

        val html  = Http.get("$BASE$path")
        // The set removes repeated links, so a match listed twice is fetched once.
        val slugs = MATCH_LINK_RE.findAll(html).map { it.value }.toSet()
        val now   = System.currentTimeMillis()

        // coroutineScope waits for every child, and mapNotNull keeps slug order while dropping
        // failed pages.
        return coroutineScope {
            slugs.map { slug ->
                async {
                    // A failure here discards only this match, not the whole list.
                    val page = try { Http.get("$BASE$slug") } catch (_: Throwable) { return@async null }

                    // For example, "/match/a-vs-b" with no title attribute gives "a vs b".
                    val title    = TITLE_RE.find(page)?.groupValues?.get(1)
                                      ?: slug.removePrefix("/match/").replace('-', ' ')
                    // A missing or non-numeric kickoff becomes 0, which leaves every source not
                    // live and gives matchTimestamp 0.
                    val kickoffMs = KICKOFF_RE.find(page)?.groupValues?.get(1)?.toLongOrNull() ?: 0L

                    val rawJson  = LINKS_RE.find(page)?.groupValues?.get(1) ?: return@async null
                    val links    = runCatching { JSONArray(htmlUnescape(rawJson)) }.getOrNull() ?: return@async null

                    val sources = buildList {
                        for (i in 0 until links.length()) {
                            val obj = links.getJSONObject(i)
                            if (obj.optString("provider") != "streamfree") continue
                            val embed = obj.getString("embedUrl")
                            val quality = obj.optString("quality").ifEmpty { qualityFromEmbed(embed) }
                            val isLive = kickoffMs > 0L && kickoffMs <= now
                            add(StreamSource(quality, embed, isLive))
                        }
                    }
                    if (sources.isEmpty()) return@async null

                    val (team1, team2) = splitName(title)
                    val id    = slug.removePrefix("/match/")
                    // The id gets an "sh:" prefix while streamKey keeps the bare slug, and kickoff
                    // milliseconds become seconds.
                    SportsEvent(
                        id = "sh:$id", name = title, category = category, league = null,
                        streamKey = id, matchTimestamp = kickoffMs / 1000,
                        viewers = null, sources = sources,
                        team1Name = team1, team2Name = team2,
                        source = name,
                    )
                }
            }.mapNotNull { it.await() }
        }
    }

    companion object {
        private const val BASE = "https://sportsindx.st"
        private val MATCH_LINK_RE = Regex("""/match/[a-z0-9\-]+""")
        private val TITLE_RE  = Regex("""data-title="([^"]*)"""")
        private val KICKOFF_RE = Regex("""data-kickoff="(\d+)"""")
        private val LINKS_RE  = Regex("""data-links="([^"]*)"""")

        /**
         * &amp; is replaced last, so "&amp;quot;" becomes "&quot;" rather than a quote.
         */
        fun htmlUnescape(s: String) = s
            .replace("&quot;", "\"").replace("&#34;", "\"")
            .replace("&#39;", "'").replace("&lt;", "<")
            .replace("&gt;", ">").replace("&amp;", "&")
        /**
         * Gives "1080p" when the embed URL ends with none of the listed suffixes.
         */
        private fun qualityFromEmbed(embed: String): String =
            listOf("2160p", "1080p", "720p", "540p").firstOrNull { embed.endsWith(it) } ?: "1080p"
    }
}

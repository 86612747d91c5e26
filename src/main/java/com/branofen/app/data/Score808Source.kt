/*
 * Scrapes one listing page per category, then fetches each linked match page concurrently and
 * turns it into a SportsEvent. fetchEvents maps the category to a path, collects slug-to-title
 * pairs from anchors, and starts one async fetch per slug inside a coroutineScope, so every fetch
 * finishes before the list returns. Each page yields a kickoff time, a title and the hitcast
 * embeds that a resolver accepts. Pages with no accepted embed are dropped. The companion holds
 * the regexes and parsing helpers, several of them internal.
 */
package com.branofen.app.data

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Source: score-808.st — each match page offers several mirror embeds
 * (hitcast) plus a "Watch Live at <date>" start time in the HTML.
 */
class Score808Source : Source {
    override val name = "score-808.st"

    override suspend fun fetchEvents(category: String): List<SportsEvent> = coroutineScope {
        val path = listPath(category) ?: return@coroutineScope emptyList()
        // A failed listing fetch becomes an empty page, so the result is an empty list rather than
        // an exception.
        val html = runCatching { Http.get("$BASE$path") }.getOrDefault("")
        // toMap keeps the last title for a slug that appears in several anchors, so each match
        // page is fetched only once.
        val links = LINK_ANCHOR_RE.findAll(html).map { m -> m.groupValues[1] to cleanText(m.groupValues[2]) }
            .toMap()
        // Epoch seconds, the same unit that parseKickoff returns.
        val now = System.currentTimeMillis() / 1000

        links.map { (slug, linkTitle) ->
            async {
                // A failed page fetch yields null, which mapNotNull later drops.
                val page = runCatching { Http.get("$BASE/links/$slug") }.getOrNull() ?: return@async null
                val kickoff = parseKickoff(page)
                // A page-derived title wins, and the anchor text is used only when titleFromPage
                // returns empty.
                val title = titleFromPage(page, slug).ifEmpty { linkTitle }
                val sources = HITCAST_RE.findAll(page)
                    .map { decodeSrc(it.groupValues[1]) }
                    .filter { embed -> resolverFor(embed) != null }
                    .mapTo(mutableListOf()) { embed ->
                        val host = runCatching { java.net.URI(embed).host }.getOrNull() ?: "stream"
                        // live needs a known kickoff (0 means none was parsed) at or before now.
                        // For example, kickoff 1000 with now 2000 is live, and kickoff 0 never is.
                        StreamSource(host, embed, live = kickoff in 1..now)
                    }
                if (sources.isEmpty()) return@async null
                val (t1, t2) = splitName(title)
                SportsEvent(
                    id = "sc:$slug", name = title, category = category,
                    league = null, streamKey = slug, matchTimestamp = kickoff,
                    viewers = null, sources = sources,
                    team1Name = t1, team2Name = t2, source = name,
                )
            }
        }.mapNotNull { it.await() }
    }

    companion object {
        private const val BASE = "https://score-808.st"
        private val LINK_ANCHOR_RE = Regex("""(?s)<a\s[^>]*href="/links/([a-z0-9-]+)"[^>]*>(.*?)</a>""")
        internal val HITCAST_RE = Regex("""href="https://hitcast\.st/totview\.php\?src=([^"]+)"""")
        private val TAG_RE = Regex("<[^>]+>")
        /**
         * The optional " Watch" and the T-or-space separator accept both page forms. Group 1 is
         * the date and group 2 is the time.
         */
        private val KICKOFF_RE = Regex("""Watch Live(?: Watch)? at (\d{4}-\d{2}-\d{2})[T ](\d{2}:\d{2}:\d{2})""")
        private val TITLE_RE = Regex("""<title>([^<]+)</title>""")

        /**
         * Unknown categories map to null, which fetchEvents turns into an empty list.
         */
        private fun listPath(category: String): String? = when (category) {
            "baseball" -> "/mlb"; "basketball" -> "/nba"; "hockey" -> "/nhl"
            "soccer" -> "/football"; "football", "nfl" -> "/nfl"; "combat", "ufc" -> "/ufc"
            "tennis" -> "/tennis"; "motorsport" -> "/f1"; "cricket" -> "/cricket"
            else -> null
        }

        /**
         * Decodes only when a percent escape is present, so plain URLs pass through unchanged.
         */
        internal fun decodeSrc(src: String): String =
            if (src.contains('%')) java.net.URLDecoder.decode(src, "UTF-8") else src

        private fun cleanText(innerHtml: String): String {
            var t = TAG_RE.replace(innerHtml, " ")
                .replace("&amp;", "&")
                .replace("&nbsp;", " ")
                .replace("&#39;", "'")
                .split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ").trim()
            // Noise phrases are removed after the first whitespace collapse, so the final split
            // collapses the gaps they leave.
            for (noise in listOf("FULL HD STREAM", "Play Now", "Live Now!", "Ads Free")) {
                t = t.replace(noise, "")
            }
            // Everything from "Starts in:" onward is cut off.
            return t.substringBefore("Starts in:").split(Regex("\\s+"))
                .filter { it.isNotEmpty() }.joinToString(" ")
        }

        internal fun parseKickoff(html: String): Long {
            val m = KICKOFF_RE.find(html) ?: return 0L
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // Kickoff is read as UTC, and a missing or unparseable time gives 0.
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            return runCatching { fmt.parse("${m.groupValues[1]} ${m.groupValues[2]}")!!.time / 1000 }
                .getOrDefault(0L)
        }

        /**
         * Strips the site suffix from the page title and falls back to the slug with dashes turned
         * into spaces when nothing is left. For example, "a-vs-b" becomes "a vs b".
         */
        internal fun titleFromPage(html: String, slug: String): String =
            TITLE_RE.find(html)?.groupValues?.get(1)
                ?.replace(" Live Streams - Score-808.st", "")
                ?.trim()
                .orEmpty()
                .ifEmpty { slug.replace('-', ' ') }
    }
}

package com.branofen.app.data

import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject

/**
 * tim-streams.com single-feed provider: pulls every live/upcoming event and keeps those whose
 * genre matches the requested category, attaching the provider's own stream entries.
 */
class TimStreamsSource : Source {
    override val name = "tim-streams.com"

    override suspend fun fetchEvents(category: String): List<SportsEvent> {
        val genre = genreFor(category) ?: return emptyList()
        val body = Http.get(API)
        val arr = JSONObject(body).getJSONArray("events")
        val now = System.currentTimeMillis() / 1000
        val out = ArrayList<SportsEvent>()
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            if (e.getLong("genre") != genre) continue
            val kickoff = parseKickoff(e.getString("time")) ?: continue
            val streams = e.optJSONArray("streams")
            val sources = ArrayList<StreamSource>()
            streams?.let {
                for (k in 0 until it.length()) {
                    val s = it.getJSONObject(k)
                    sources.add(StreamSource(s.getString("name"), s.getString("url"), kickoff <= now))
                }
            }
            val name = e.getString("name")
            val (t1, t2) = splitName(name, " @ ")
            out.add(
                SportsEvent(
                    id = "ts:" + e.getString("url"),
                    name = name,
                    category = category, // caller's key
                    league = null,
                    streamKey = e.getString("url"),
                    matchTimestamp = kickoff,
                    viewers = null,
                    sources = sources,
                    team1Name = t1,
                    team2Name = t2,
                    source = this.name,
                ),
            )
        }
        return out
    }

    companion object {
        private const val API = "https://tim-streams.com/api/live-upcoming"

        /** App category → tim-streams genre id, or null when there is no matching genre. */
        fun genreFor(category: String): Long? = when (category.lowercase()) {
            "baseball" -> 9
            "basketball" -> 7
            "hockey" -> 11
            "tennis" -> 10
            "nfl", "football" -> 8
            "motorsport" -> 2
            "soccer" -> 1
            "combat", "mma", "ufc" -> 3
            else -> null
        }

        // US Eastern DST (2nd Sun of March – 1st Sun of November), computed locally.
        private fun nthSunday(year: Int, month: Int, n: Int): Calendar {
            val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            c.clear()
            c.set(year, month - 1, 1, 2, 0, 0)
            val daysToAdd = (1 - c.get(Calendar.DAY_OF_WEEK) + 7) % 7
            c.add(Calendar.DAY_OF_YEAR, daysToAdd + 7 * (n - 1))
            return c
        }

        private fun easternOffsetHours(local: Calendar): Int {
            val y = local.get(Calendar.YEAR)
            val dstStart = nthSunday(y, 3, 2)
            val dstEnd = nthSunday(y, 11, 1)
            return if (local.timeInMillis >= dstStart.timeInMillis && local.timeInMillis < dstEnd.timeInMillis) -4 else -5
        }

        /**
         * tim-streams' `time` field is naive US-Eastern wall clock.
         * Computes the UTC offset for that instant first (DST-aware), then converts to a real
         * UTC epoch second.
         */
        fun parseKickoff(s: String): Long? {
            val parts = s.split("T", " ", ":", "-").mapNotNull { it.toIntOrNull() }
            if (parts.size < 5) return null
            val naive = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                clear()
                set(parts[0], parts[1] - 1, parts[2], parts[3], parts[4], if (parts.size > 5) parts[5] else 0)
            }
            val offsetHours = easternOffsetHours(naive)
            return naive.timeInMillis / 1000 - 3600L * offsetHours
        }
    }
}

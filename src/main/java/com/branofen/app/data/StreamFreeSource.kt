package com.branofen.app.data

import org.json.JSONObject

/** streamfree.top API. */
class StreamFreeSource : Source {
    override val name = "streamfree.top"

    override suspend fun fetchEvents(category: String): List<SportsEvent> {
        val body = Http.get("https://streamfree.top/api/v1/streams?category=$category")
        val arr = JSONObject(body).getJSONArray("streams")
        val out = ArrayList<SportsEvent>(arr.length())
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            val srcs = it.getJSONArray("sources")
            val sources = ArrayList<StreamSource>(srcs.length())
            for (k in 0 until srcs.length()) {
                val s = srcs.getJSONObject(k)
                sources.add(StreamSource(s.getString("quality"), s.getString("url"), s.optBoolean("live")))
            }
            out.add(
                SportsEvent(
                    id = "sf:" + it.getString("stream_key"),
                    name = it.getString("name"),
                    category = it.getString("category"),
                    league = it.optString("league").ifEmpty { null },
                    streamKey = it.getString("stream_key"),
                    matchTimestamp = it.getLong("match_timestamp"),
                    viewers = if (it.isNull("viewers")) null else it.getLong("viewers"),
                    sources = sources,
                    team1Name = it.optJSONObject("team1")?.optString("name")?.ifEmpty { null },
                    team2Name = it.optJSONObject("team2")?.optString("name")?.ifEmpty { null },
                    source = this.name,
                ),
            )
        }
        return out
    }
}

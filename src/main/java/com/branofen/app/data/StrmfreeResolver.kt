package com.branofen.app.data

import java.io.IOException
import org.json.JSONObject

/**
 * Translates a streamfree.top stream's embed URL into a direct HLS playlist URL.
 *
 * Pipeline: server hint → token map → token params → signed .m3u8.
 */
class StrmfreeResolver : Resolver {

    companion object {
        private val EMBED_RE = Regex("""https?://([^/]+)/embed/([^/]+)/(.+?)(1080p|720p|540p|2160p)$""")
        private val TOKEN_MAP_RE = Regex("""const _0x\s*=\s*(\{.*?\});""")
    }

    override fun canResolve(embedUrl: String): Boolean =
        embedUrl.contains("strmfree.st") || embedUrl.contains("streamfree.top")

    override suspend fun resolve(
        eventId: String,
        eventName: String,
        embedUrl: String,
        quality: String,
    ): ResolvedStream {
        val m = EMBED_RE.find(embedUrl) ?: throw IOException("strmfree: cannot parse embed url")
        val category = m.groupValues[2]
        val streamKey = m.groupValues[3]
        val suffix = m.groupValues[4]
        val label = quality.ifEmpty { suffix }

        // 1) which CDN serves this stream
        val keyJson = JSONObject(Http.get("https://strmfree.st/get-stream-key/$streamKey"))
        val serverName = keyJson.getString("server_name")

        // 2) token map baked into the embed page
        val embedEcho = "https://strmfree.st/embed/$category/$streamKey$suffix"
        val html = Http.get(embedEcho)
        val tokenMapJson = TOKEN_MAP_RE.find(html)?.groupValues?.get(1)
            ?: throw IOException("strmfree: token map not found")
        val map = JSONObject(tokenMapJson)
        val token = map.optJSONObject(suffix)
            ?: throw IOException("strmfree: no token for $suffix")

        val nameKey = streamKey + suffix
        val path = when (serverName) {
            "externalcdn" -> "/live-externalcdn/$nameKey/index.m3u8"
            "origin" -> "/live/$nameKey/index.m3u8"
            else -> "/live-cdn/$nameKey/index.m3u8"
        }
        val url = "https://strmfree.st$path" +
            "?_t=${token.getString("_t")}&_e=${token.getLong("_e")}&_n=${token.getString("_n")}"

        return ResolvedStream(eventId, eventName, label, url, embedEcho)
    }
}

package com.branofen.app.data

import java.io.IOException

/**
 * vivtops.st → universaltokenforall.st → m3u8.
 *
 * Flow:
 *   1. Fetch vivtops embed, extract universaltokenforall iframe URL
 *   2. Fetch the player page, extract m3u8 URL with ?token=...
 */
class VivtopsResolver : Resolver {
    override fun canResolve(embedUrl: String): Boolean =
        embedUrl.contains("vivtops.st") || embedUrl.contains("universaltokenforall.st")

    override suspend fun resolve(
        eventId: String, eventName: String, embedUrl: String, quality: String
    ): ResolvedStream {
        // A URL already on universaltokenforall.st is the player page itself, so the outer embed
        // fetch is skipped.
        val playerUrl = if (embedUrl.contains("universaltokenforall.st")) embedUrl else {
            val outerHtml = Http.get(embedUrl)
            IFRAME_RE.find(outerHtml)?.groupValues?.get(1)
                ?: throw IOException("vivtops: player iframe not found")
        }
        val playerHtml = Http.get(playerUrl, embedUrl)
        val m3u8 = M3U8_RE.find(playerHtml)?.groupValues?.get(1)?.replace("\\/", "/")
            ?: throw IOException("vivtops: m3u8 not found")
        return ResolvedStream(
            eventId, eventName,
            quality.ifEmpty { "HD" },
            m3u8,
            playerUrl,
        )
    }

    companion object {
        private val IFRAME_RE = Regex("""src="(https://universaltokenforall\.st/[^"]+)"""")
        // The m3u8 URL sits inside a JS string with backslash-escaped slashes.
        private val M3U8_RE = Regex("\"(https:\\\\/\\\\/[^\"]+?\\.m3u8\\?token=[^\"]+)\"")
    }
}

/*
 * Contract for turning an embed URL into a playable stream. canResolve tells whether this resolver
 * handles a URL, and resolve does the work.
 */
package com.branofen.app.data

import java.io.IOException
import java.net.URISyntaxException
import org.json.JSONException

interface Resolver {
    fun canResolve(embedUrl: String): Boolean

    @Throws(IOException::class, URISyntaxException::class, JSONException::class)
    suspend fun resolve(
        eventId: String,
        eventName: String,
        embedUrl: String,
        quality: String
    ): ResolvedStream
}

/*
 * Playable stream URL resolved from an event's embed URL, with an optional referer.
 */
package com.branofen.app.data

data class ResolvedStream(
    val eventId: String,
    val eventName: String,
    val quality: String,
    val url: String,
    val referer: String?,
)

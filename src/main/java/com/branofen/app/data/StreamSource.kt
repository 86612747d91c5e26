package com.branofen.app.data

/** One playable stream entry of an event: quality label, embed URL and live flag. */
data class StreamSource(val quality: String, val url: String, val live: Boolean)

package com.branofen.app.data

fun allSources(): List<Source> =
    listOf(StreamFreeSource(), Score808Source(), SportyHunterSource(), TimStreamsSource())

/**
 * Try to split an event title into (team1, team2). Handles titles like
 * "Lakers vs Warriors"/"Lakers at Warriors"; returns (null, null) for
 * non-standard titles (fights, races, etc.).
 */
fun splitName(name: String, preferredSep: String? = null): Pair<String?, String?> {
    // The preferred separator is tried first, then " vs " before " at ", ignoring case.
    val seps = listOfNotNull(preferredSep) + listOf(" vs ", " at ")
    val lower = name.lowercase()
    for (sep in seps) {
        val pos = lower.indexOf(sep.lowercase())
        if (pos >= 0) {
            val a = name.substring(0, pos).trim()
            val b = name.substring(pos + sep.length).trim()
            // If either side is blank, the next separator is tried instead.
            if (a.isNotEmpty() && b.isNotEmpty()) return a to b
        }
    }
    return null to null
}

package com.branofen.app.data

import kotlin.math.abs

private const val FUZZY_MAX_SKEW_SECS = 3 * 3600L

/**
 * Collapses multiple stream-source entries for the same fixture into one event
 * that carries several players. It NEVER drops a kickoff — it only merges
 * duplicate entries of the same fixture.
 */
object Dedupe {

    private val SEPARATORS = arrayOf(" vs ", " at ", "-vs-", " @ ")

    // HTML entities occasionally left in source names.
    private fun decodeEntities(s: String): String =
        s.replace("&apos;", "'").replace("&#39;", "'").replace("&#x27;", "'")
            .replace("&quot;", "\"").replace("&#34;", "\"")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    // lowercase, alnum, runs of other characters -> single '-'
    private fun normalizeTeam(raw: String): String {
        val out = StringBuilder()
        var lastWasDash = true // avoids a leading '-'
        for (c in raw.lowercase()) {
            if (c.isLetterOrDigit()) { out.append(c); lastWasDash = false }
            else if (!lastWasDash) { out.append('-'); lastWasDash = true }
        }
        return out.trimEnd('-').toString()
    }

    // Split a two-team string at the first separator that leaves both sides non-empty.
    private fun splitTeams(s: String): Pair<String, String>? {
        val lower = s.lowercase()
        for (sep in SEPARATORS) {
            val idx = lower.indexOf(sep)
            if (idx >= 0) {
                val a = s.substring(0, idx).trim()
                val b = s.substring(idx + sep.length).trim()
                if (a.isNotEmpty() && b.isNotEmpty()) return a to b
            }
        }
        return null
    }

    /**
     * Unordered (sorted) team pair. Prefers the structured team1/team2 names
     * (most precise), otherwise derives the pair from the title or slug.
     */
    private fun teamPair(ev: SportsEvent): Pair<String, String>? {
        // Decode HTML entities so keys of differently encoded names match.
        val t1s = ev.team1Name?.let { decodeEntities(it) }
        val t2s = ev.team2Name?.let { decodeEntities(it) }
        val eventName = decodeEntities(ev.name)
        val slug = decodeEntities(ev.streamKey)
        val (t1, t2) = when {
            t1s != null && t2s != null -> t1s to t2s
            else -> splitTeams(eventName) ?: splitTeams(slug) ?: return null
        }
        val a = normalizeTeam(t1)
        val b = normalizeTeam(t2)
        return if (a <= b) a to b else b to a
    }

    /** Stable identity key for a fixture (used to merge duplicate entries). */
    fun mergeKey(ev: SportsEvent): String {
        teamPair(ev)?.let { (a, b) -> return "$a|$b" }
        val name = decodeEntities(ev.name)
        val base = if (name.trim().isEmpty()) decodeEntities(ev.streamKey) else name
        return normalizeTeam(base)
    }

    // Token-subset match: the same fixture can be named fully by one source
    // and abbreviated/short-named by another. Fragile, but the only signal
    // for sources with no team fields at all — gated by a kickoff window
    // by the caller so unrelated fixtures can't coincide.
    private fun teamsMatch(a: String, b: String): Boolean {
        if (a == b) return true
        val at = a.split('-')
        val bt = b.split('-')
        return at.all { it in bt } || bt.all { it in at }
    }

    private fun fuzzyPairMatch(x: Pair<String, String>, y: Pair<String, String>): Boolean {
        val (a1, a2) = x
        val (b1, b2) = y
        return (teamsMatch(a1, b1) && teamsMatch(a2, b2)) ||
            (teamsMatch(a1, b2) && teamsMatch(a2, b1))
    }

    // Richer entry wins the role of "base" when merging.
    private fun richness(ev: SportsEvent): Int {
        var n = 0
        if (ev.league != null) n++
        if (ev.team1Name != null) n++
        if (ev.team2Name != null) n++
        if (ev.viewers != null) n++
        return n
    }

    fun dedupe(events: List<SportsEvent>): List<SportsEvent> {
        // Two-level matching: exact normalized team pair first (fast path),
        // unless both kickoffs are known and more than 3h apart; on miss,
        // rescue pass — fuzzy token match within ±3h kickoff window.
        // Never drops a kickoff; only merges.
        class Group(
            val pair: Pair<String, String>?,
            val singleKey: String?,
            val ts: Long,
            val idxs: MutableList<Int> = mutableListOf()
        )

        val groups = mutableListOf<Group>()
        for (i in events.indices) {
            val ev = events[i]
            val pair = teamPair(ev)
            if (pair != null) {
                groups.firstOrNull { it.pair == pair && (ev.matchTimestamp <= 0L || it.ts <= 0L ||
                    abs(ev.matchTimestamp - it.ts) <= FUZZY_MAX_SKEW_SECS) }?.let { it.idxs.add(i); continue }
                val match = groups.firstOrNull { g ->
                    val q = g.pair ?: return@firstOrNull false
                    val close = ev.matchTimestamp > 0L && g.ts > 0L &&
                        abs(ev.matchTimestamp - g.ts) <= FUZZY_MAX_SKEW_SECS
                    close && fuzzyPairMatch(pair, q)
                }
                if (match != null) { match.idxs.add(i); continue }
                groups.add(Group(pair = pair, singleKey = null, ts = ev.matchTimestamp).also { it.idxs.add(i) })
            } else {
                val key = mergeKey(ev)
                val match = groups.firstOrNull { it.pair == null && it.singleKey == key }
                if (match != null) { match.idxs.add(i); continue }
                groups.add(Group(pair = null, singleKey = key, ts = ev.matchTimestamp).also { it.idxs.add(i) })
            }
        }

        val merged = groups.map { g ->
                // base = the richest entry, earliest wins ties; keeps the first entry's id
                var baseIdx = g.idxs[0]
                for (i in g.idxs.drop(1)) {
                    if (richness(events[i]) > richness(events[baseIdx])) baseIdx = i
                }
                val sources = events[baseIdx].sources.toMutableList()
                val base = events[baseIdx].copy(id = events[g.idxs[0]].id, sources = sources)

                // merge unique sources by url
                val seen = HashSet<String>()
                sources.forEach { seen.add(it.url) }
                for (i in g.idxs) {
                    if (i == baseIdx) continue
                    for (s in events[i].sources) if (seen.add(s.url)) sources.add(s)
                }
                // un-collide duplicate quality labels
                val counts = HashMap<String, Int>()
                for (k in sources.indices) {
                    val s = sources[k]
                    val c = (counts[s.quality] ?: 0) + 1
                    counts[s.quality] = c
                    if (c > 1) sources[k] = s.copy(quality = "${s.quality} $c")
                }
                base
            }

        // live first (0 before 1), then kickoff ascending
        return merged.sortedWith(
            compareBy({ if (it.sources.any { s -> s.live }) 0 else 1 }, { it.matchTimestamp })
        )
    }
}

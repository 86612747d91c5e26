package com.branofen.app

import com.branofen.app.data.Dedupe
import com.branofen.app.data.Http
import com.branofen.app.data.Repository
import com.branofen.app.data.SportsEvent
import com.branofen.app.data.StreamSource
import com.branofen.app.data.TimStreamsSource
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sources, Dedupe, the ranking and the resolvers, as Repository joins them, against stubs/Sites.java. */
@RunWith(RobolectricTestRunner::class)
class DataTest {

    private fun ev(id: String, name: String, ts: Long = 1_000_000, vararg sources: StreamSource,
                   team1: String? = null, team2: String? = null, key: String = id) =
        SportsEvent(id, name, "soccer", null, key, ts, null, sources.toList(), team1, team2, "test")

    private fun src(quality: String, url: String, live: Boolean = false) = StreamSource(quality, url, live)

    private fun list(category: String) = runBlocking { Repository.listEvents(category) }

    @Test
    fun aCategoryListsEveryFixtureOnceWithTheStreamsOfAllFourSites() {
        val events = list("soccer")
        assertEquals(listOf("sf:brighton-united", "sf:newcastle-forest", "sh:real-barcelona"), events.map { it.id })
        val brighton = events[0]
        assertEquals("Premier League", brighton.league)
        assertEquals(listOf("1080p", "vivtops.st", "720p", "HD"), brighton.sources.map { it.quality })
        assertEquals(listOf("strmfree.st", "vivtops.st", "strmfree.st", "ehgembxe.cfd"), brighton.sources.map { java.net.URI(it.url).host })
        assertTrue(brighton.sources.all { it.live })
        assertEquals(2, events[1].sources.size) // "Nott'm Forest" and score-808's "Nott&#39;m Forest"
        assertEquals(listOf("1080p", "HD"), events[2].sources.map { it.quality })
    }

    @Test
    fun aFailingSiteCostsOnlyItsOwnEvents() {
        // sportsindx.st has no cricket page (HTTP 404); the other sites' listing of the match stays.
        val cricket = list("cricket").single()
        assertEquals(setOf("strmfree.st", "vivtops.st"), cricket.sources.map { java.net.URI(it.url).host }.toSet())
    }

    @Test
    fun eachResolverEndsAtALivePlaylistThatPlaysWithItsReferer() {
        val soccer = list("soccer").first()
        val brighton = runBlocking { Repository.resolve(soccer.id, 3) } // tims, ticket URL in the number array
        val lakers = list("basketball").first()
        val resolved = listOf(0, 3, 2).map { runBlocking { Repository.resolve(lakers.id, it) } } + brighton
        val urls = resolved.map { it.url }
        assertTrue(urls[0], urls[0].matches(Regex("https://strmfree\\.st/live[a-z-]*/lakers-warriors1080p/index\\.m3u8\\?_t=\\w+&_e=\\d+&_n=\\w+")))
        assertEquals("https://strmfree.st/embed/basketball/lakers-warriors1080p", resolved[0].referer)
        assertTrue(urls[1], urls[1].startsWith("https://tims-001.sytes.net/hls/lakers-warriors/index.m3u8?st="))
        assertEquals("https://tims-001.sytes.net/host/lakers-warriors", resolved[1].referer)
        assertTrue(urls[2], urls[2].startsWith("https://universaltokenforall.st/hls/lakers-warriors.m3u8?token="))
        assertEquals(listOf("HD", "vivtops.st"), resolved.subList(1, 3).map { it.quality })
        assertTrue(urls[3], urls[3].startsWith("https://tims-001.sytes.net/hls/brighton-united/index.m3u8?st="))
        for (r in resolved) assertTrue(Http.get(r.url, r.referer).startsWith("#EXTM3U"))
        // celtics-knicks' 1080p is missing from the token map.
        assertThrows(IOException::class.java) { runBlocking { Repository.resolve("sf:celtics-knicks", 1) } }
    }

    @Test
    fun dedupeMergesOneFixtureNamedDifferently() {
        val merged = Dedupe.dedupe(listOf(
            ev("a", "Newcastle United vs Nott'm Forest", 100, src("1080p", "u1"), team1 = "Newcastle United", team2 = "Nott'm Forest"),
            ev("b", "Nott&#39;m Forest @ Newcastle United", 100, src("HD", "u2")),
            ev("c", "Watch live", 100, src("720p", "u3"), key = "nott-m-forest-vs-newcastle-united"),
        ))
        assertEquals(listOf("a"), merged.map { it.id })
        assertEquals(listOf("u1", "u2", "u3"), merged[0].sources.map { it.url })
    }

    @Test
    fun dedupeKeepsDifferentFixturesApart() {
        val full = ev("a", "Brighton & Hove Albion vs Manchester United", 10_000)
        assertEquals(1, Dedupe.dedupe(listOf(full, ev("b", "Manchester United @ Brighton", 10_000 + 3 * 3600))).size)
        assertEquals(2, Dedupe.dedupe(listOf(full, ev("b", "Manchester United @ Brighton", 10_000 + 3 * 3600 + 1))).size)
        assertEquals(2, Dedupe.dedupe(listOf(full, ev("b", "Brighton & Hove Albion vs Chelsea", 10_000))).size)
        assertNotEquals(Dedupe.mergeKey(ev("a", "Ab vs C")), Dedupe.mergeKey(ev("b", "A vs Bc")))
    }

    @Test
    fun dedupeMergesSourcesByUrlNumbersRepeatedLabelsAndPutsLiveFirst() {
        val merged = Dedupe.dedupe(listOf(
            ev("late", "E vs F", 50),
            ev("a", "A vs B", 300, src("HD", "u1", live = true), src("720p", "u2", live = true)),
            ev("b", "B vs A", 300, src("HD", "u1"), src("HD", "u3"), src("HD", "u4")),
            ev("early", "C vs D", 200, src("HD", "u5", live = true)),
        ))
        assertEquals(listOf("early", "a", "late"), merged.map { it.id })
        assertEquals(listOf("HD", "720p", "HD 2", "HD 3"), merged[1].sources.map { it.quality })
        assertEquals(listOf("u1", "u2", "u3", "u4"), merged[1].sources.map { it.url })
    }

    @Test
    fun rankingFollowsTheQualityPatterns() {
        val labels = listOf("SD", "", "540p", "HD", "720p", "fhd", "4K 1080p", "hdr")
        Repository::class.java.getDeclaredField("cachedEvents").apply { isAccessible = true }
            .set(null, listOf(ev("x", "X vs Y", 1, *labels.map { src(it, it) }.toTypedArray()), ev("none", "Q vs R", 1, src("", "u"))))
        assertEquals(listOf("4K 1080p", "fhd", "720p", "HD", "", "540p", "hdr", "SD"), Repository.rankedSources("x").map { labels[it] })
        assertEquals("4K 1080p", Repository.bestQualityLabel("x"))
        assertNull(Repository.bestQualityLabel("none"))
        assertEquals(emptyList<Int>(), Repository.rankedSources("gone"))
    }

    @Test
    fun timStreamsTimesAreUsEasternWithDaylightSaving() {
        assertEquals(1_797_471_000L, TimStreamsSource.parseKickoff("2026-12-16T20:30:00")) // EST, UTC-5
        assertEquals(1_783_209_600L, TimStreamsSource.parseKickoff("2026-07-04 20:00")) // EDT, UTC-4
        assertNull(TimStreamsSource.parseKickoff("tonight"))
    }
}

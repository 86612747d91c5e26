package com.branofen.app

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.branofen.app.data.Repository
import com.branofen.app.databinding.ActivityMainBinding
import com.branofen.app.databinding.ActivityPlayerBinding
import com.branofen.app.databinding.ItemEventBinding
import com.branofen.app.ui.MainActivity
import com.branofen.app.ui.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The jobs as a user runs them: the app started from its launcher entry, the sites answered by stubs/Sites.java. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun main(): Activity = Host.launch().get().also { a -> assertTrue(Host.runUntil { Host.loaded(a) }) }

    private fun tab(a: Activity, label: String) = Host.tabs(a).single { it.text == label }

    private fun card(a: Activity, pos: Int): List<String> = Host.texts(Host.card(a, pos))

    private fun player(eventId: String?, created: Boolean = false) = runBlocking { Repository.listEvents("basketball") }.let {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("event_id", eventId).putExtra("title", "Match")
        if (created) Robolectric.buildActivity(PlayerActivity::class.java, intent).create() else Host.start(PlayerActivity::class.java, intent)
    }

    private fun Activity.exo(): Player? = findViewById<PlayerView>(R.id.player_view).player

    private fun Activity.playlist() = exo()?.currentMediaItem?.localConfiguration?.uri.toString()

    private fun Activity.ready(stream: String = "") =
        Host.runUntil { exo()?.playbackState == Player.STATE_READY && playlist().contains(stream) }

    private fun Activity.key(code: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the tabs' text as drawn
    fun launcherStartsMainActivityWithNineTabsAndTheFirstSelected() {
        val activity = Host.launch().get()
        assertTrue(activity is MainActivity)
        val tabs = Host.tabs(activity)
        assertEquals(listOf("Basketball", "Soccer", "Hockey", "Combat / UFC", "Baseball", "NFL", "Racing", "Tennis", "Cricket"), tabs.map { it.text.toString() })
        assertEquals(listOf(true) + List(8) { false }, tabs.map { it.isSelected })
        assertEquals(List(9) { 1 }, tabs.map { if (it.width > 0) it.lineCount else 0 })
        assertTrue(activity.text(R.id.status).contains("Basketball"))
    }

    @Test
    fun eachBindingInflatesItsLayoutWithEveryView() {
        val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())
        val main = ActivityMainBinding.inflate(inflater)
        assertEquals("Refresh", main.btnRefresh.text.toString())
        assertTrue(main.emptySub.parent === main.empty)
        val player = ActivityPlayerBinding.inflate(inflater)
        assertTrue(player.streamChips.parent === player.bottomBar && player.playerTitle.parent === player.topBar)
        assertEquals(listOf(View.GONE, View.GONE), listOf(player.topBar.visibility, player.bottomBar.visibility))
        val item = ItemEventBinding.bind(ItemEventBinding.inflate(inflater).root)
        assertTrue(item.root.isFocusable && item.root.isClickable)
    }

    @Test
    fun browsingShowsTheMergedCardsAndTheEmptyPanel() {
        val a = main()
        assertEquals("4 Basketball events", a.text(R.id.status))
        assertEquals(listOf("LIVE", "NBA · Basketball", "Los Angeles Lakers vs Golden State Warriors", "12.4k watching", "1080P",
            "4 streams · auto-play best"), card(a, 0))
        val upcoming = card(a, 3)
        assertEquals(listOf("NBA · Basketball", "Chicago Bulls vs Miami Heat"), upcoming.take(2))
        assertTrue(upcoming[2], upcoming[2].matches(Regex("\\w{3} \\d{1,2}:\\d{2} [AP]M")))
        assertEquals("Stream at kickoff", upcoming[3])
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty).visibility)

        tab(a, "Tennis").performClick()
        assertTrue(Host.runUntil { Host.loaded(a) })
        assertEquals("0 Tennis events", a.text(R.id.status))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.empty).visibility)
        assertEquals("No Tennis streams are listed right now. Try another sport or refresh.", a.text(R.id.empty_sub))
    }

    @Test
    fun theLastChosenTabWinsAndRefreshReloadsIt() {
        val a = main()
        tab(a, "Soccer").performClick()
        tab(a, "Racing").performClick() // cancels the Soccer load, which must not report a failure
        assertTrue(Host.runUntil { Host.loaded(a) })
        Host.runFor(1_500)
        assertEquals("1 Racing events", a.text(R.id.status))
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(tab(a, "Racing").isSelected && !tab(a, "Soccer").isSelected)
        assertEquals("Monaco Grand Prix", card(a, 0)[1])

        a.findViewById<View>(R.id.btn_refresh).performClick()
        assertEquals("Loading Racing…", a.text(R.id.status))
        assertTrue(Host.runUntil { Host.loaded(a) })
        assertEquals("1 Racing events", a.text(R.id.status))
    }

    @Test
    fun aCardOpensThePlayerUnlessTheEventHasNoStreams() {
        val a = main()
        Host.card(a, 3).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("Stream goes live at kickoff", ShadowToast.getTextOfLatestToast())

        Host.card(a, 0).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals("sf:lakers-warriors", started.getStringExtra("event_id"))
        assertEquals("Los Angeles Lakers vs Golden State Warriors", started.getStringExtra("title"))
    }

    @Test
    fun thePlayerPlaysTheBestStreamThroughItsResolver() {
        val c = player("sf:lakers-warriors")
        val p = c.get()
        assertTrue(p.ready())
        assertTrue(p.playlist(), p.playlist().matches(Regex("https://strmfree\\.st/live[a-z-]*/lakers-warriors1080p/index\\.m3u8\\?_t=.+")))
        assertEquals("Match", p.text(R.id.player_title))
        assertEquals("1080p", p.text(R.id.quality_badge))
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.quality_badge).visibility)
        assertEquals("Auto-selected best stream", p.text(R.id.player_status))
        c.pause().stop().restart().resume() // home, then back: the stream plays again
        assertTrue(p.playlist(), p.ready("/lakers-warriors1080p/"))
        c.pause().stop().destroy()
    }

    @Test
    fun thePlayerFailsOverAndSaysWhenNothingCanPlay() {
        val c = player("sf:celtics-knicks", created = true)
        val p = c.get()
        val said = mutableListOf<String>()
        p.findViewById<TextView>(R.id.player_status).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { said += s.toString() }
        })
        c.start().resume().visible()
        assertTrue(p.playlist(), p.ready("/celtics-knicks720p/"))
        assertEquals(listOf("Auto-selected best stream", "Stream failed, switching…", "Stream unavailable, switching…", "Auto-selected best stream"), said)
        c.pause().stop().destroy()

        val none = player("sf:suns-nuggets").get()
        assertTrue(Host.runUntil { none.findViewById<View>(R.id.player_error).visibility == View.VISIBLE })
        assertEquals("All streams are unavailable right now.\n\nPress BACK to return.", none.text(R.id.player_error))

        val empty = player("sf:bulls-heat").get()
        assertEquals("No streams are available for this event yet.", empty.text(R.id.player_error))
        assertTrue(player(null).get().isFinishing)
    }

    @Test
    fun theControlsShowOnATapSwitchStreamsAndHide() {
        val c = player("sf:lakers-warriors", created = true)
        val p = c.get()
        val view = p.findViewById<View>(R.id.player_view)
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 102f, 101f, 0))
        val chips = p.findViewById<LinearLayout>(R.id.stream_chips)
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.top_bar).visibility)
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.bottom_bar).visibility)
        assertEquals(listOf("1080p", "720p", "HD", "vivtops.st"), (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })

        // Picked while the best stream may still be resolving: the pick wins.
        chips.getChildAt(1).performClick()
        c.start().resume().visible()
        assertTrue(p.playlist(), p.ready("/lakers-warriors720p/"))
        assertEquals("720p", p.text(R.id.quality_badge))

        p.key(KeyEvent.KEYCODE_DPAD_UP)
        p.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(!p.exo()!!.playWhenReady)
        p.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(p.exo()!!.playWhenReady)
        assertTrue(p.key(KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, p.findViewById<View>(R.id.top_bar).visibility)
        assertTrue(!p.isFinishing)

        p.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.bottom_bar).visibility)
        Host.runFor(5_300)
        assertEquals(View.GONE, p.findViewById<View>(R.id.top_bar).visibility)
        assertEquals(View.GONE, p.findViewById<View>(R.id.bottom_bar).visibility)
        c.pause().stop().destroy()
    }
}

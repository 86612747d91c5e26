package com.branofen.app

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's start with Robolectric as its host (not in the default test run):
 * `mvn test -Dtest=Start [-Dtab=Soccer] [-Dcard=1]` prints the screen, after clicking the tab, then
 * clicks the card, starts the activity it asks for and prints the player once the stream plays or fails.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    private fun Activity.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    @Test
    fun start() {
        val main = Host.launch().get()
        Host.runUntil { Host.loaded(main) }
        System.getProperty("tab")?.let { label ->
            Host.tabs(main).single { it.text == label }.performClick()
            Host.runUntil { Host.loaded(main) }
        }
        println("\n== ${main.javaClass.simpleName}")
        println("Tabs:   " + Host.tabs(main).joinToString("  ") { if (it.isSelected) "[${it.text}]" else "${it.text}" })
        println("Status: " + main.text(R.id.status))
        if (main.findViewById<View>(R.id.empty).visibility == View.VISIBLE) println("Empty:  " + main.text(R.id.empty_sub))
        val count = main.findViewById<RecyclerView>(R.id.grid).adapter!!.itemCount
        for (pos in 0 until count) println("Card ${pos + 1}: " + Host.texts(Host.card(main, pos)).joinToString(" | "))

        val card = System.getProperty("card")?.toInt() ?: return
        Host.card(main, card - 1).performClick()
        val intent = shadowOf(main).nextStartedActivity
        if (intent == null) return println("Toast:  " + ShadowToast.getTextOfLatestToast())
        val player = Host.start(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).get()
        val exo = { player.findViewById<PlayerView>(R.id.player_view).player }
        Host.runUntil(60_000) {
            exo()?.playbackState == Player.STATE_READY || player.findViewById<View>(R.id.player_error).visibility == View.VISIBLE
        }
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)) // shows the bars and chips
        println("\n== ${player.javaClass.simpleName}")
        println("Title:   " + player.text(R.id.player_title))
        println("Quality: " + player.text(R.id.quality_badge))
        println("Status:  " + player.text(R.id.player_status))
        println("Error:   " + player.text(R.id.player_error).replace("\n", " "))
        println("Chips:   " + Host.texts(player.findViewById(R.id.stream_chips)).joinToString("  "))
        println("Playing: " + (exo()?.currentMediaItem?.localConfiguration?.uri ?: "-") +
            if (exo()?.playbackState == Player.STATE_READY) " (ready)" else "")
    }
}

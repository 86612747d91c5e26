/*
 * Shows a screen of category tabs and a grid of event cards. Picking a tab stores its id in
 * category and calls load, which cancels any earlier loadJob, fetches that category's events from
 * Repository in a coroutine, and fills the adapter, status line and empty view. Tapping a card
 * calls onEventSelected, which starts PlayerActivity with the event id and name. onCreate must
 * bind the lateinit views before buildTabs and selectTab run, since both use them.
 */
package com.branofen.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branofen.app.R
import com.branofen.app.data.Repository
import com.branofen.app.data.SportsEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Landing screen: category tabs across the top, a status line, and a grid of
 * event cards. The Refresh button reloads the current category.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var tabsRow: LinearLayout
    private lateinit var status: TextView
    private lateinit var grid: RecyclerView
    private lateinit var loading: ProgressBar
    private lateinit var empty: View
    private lateinit var emptySub: TextView

    /**
     * The adapter gets a reference to onEventSelected, so card taps come back to this activity.
     */
    private val adapter = EventAdapter(::onEventSelected)
    /**
     * Starts as the first CATS id, and onCreate sets it again through selectTab(0, false).
     */
    private var category = CATS.first().first
    /**
     * Keeps the running load so the next load can cancel it before starting its own.
     */
    private var loadJob: Job? = null
    /**
     * While this is true, onEventSelected returns at once.
     */
    private var resolving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tabsRow    = findViewById(R.id.tabs)
        status     = findViewById(R.id.status)
        grid       = findViewById(R.id.grid)
        loading    = findViewById(R.id.loading)
        empty      = findViewById(R.id.empty)
        emptySub   = findViewById(R.id.empty_sub)

        // Integer division gives one column per full 340 dp, with at least 2: 1280 dp gives 3, and
        // 600 dp gives 1, which is raised to 2.
        val span = (resources.configuration.screenWidthDp / 340).coerceAtLeast(2)
        grid.layoutManager = GridLayoutManager(this, span)
        grid.adapter = adapter

        findViewById<View>(R.id.btn_refresh).setOnClickListener { load() }
        buildTabs()
        // Selects the first tab and starts the first load, without asking for focus.
        selectTab(0, false)
    }

    /** One focusable TextView per category. Selection drives styling via the tab background. */
    private fun buildTabs() {
        // Each tab's child index matches its index in CATS, which selectTab relies on to find it
        // again.
        CATS.forEachIndexed { i, (id, label) ->
            val tab = TextView(this).apply {
                text = label
                setTextColor(resources.getColor(R.color.text, theme))
                textSize = 14f
                setPadding(36, 16, 36, 16)
                setBackgroundResource(R.drawable.tab_bg)
                isFocusable = true
                isClickable = true
                tag = id
                setOnClickListener { selectTab(i, false) }
            }
            tabsRow.addView(tab, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = 12 })
        }
    }

    private fun selectTab(index: Int, focus: Boolean) {
        // getChildAt returns null if there is no child at that index, and ?. then skips it.
        CATS.indices.forEach { i -> tabsRow.getChildAt(i)?.isSelected = (i == index) }
        category = CATS[index].first
        // Move D-pad focus so the remote lands on the newly-selected tab.
        if (focus) tabsRow.getChildAt(index)?.requestFocus()
        load()
    }

    private fun load() {
        // Cancelling first means only the newest load writes results to the views.
        loadJob?.cancel()
        status.text = "Loading ${labelFor(category)}…"
        loading.visibility = View.VISIBLE
        empty.visibility = View.GONE
        loadJob = lifecycleScope.launch {
            try {
                val events = Repository.listEvents(category)
                adapter.submit(events)
                status.text = "${events.size} ${labelFor(category)} events"
                empty.visibility = if (events.isEmpty()) View.VISIBLE else View.GONE
                // This text is set on every successful load, but it only shows when the empty view
                // is visible.
                emptySub.text = "No ${labelFor(category)} streams are listed right now. Try another sport or refresh."
            } catch (e: Exception) {
                // A cancelled load was replaced by a newer one, which owns the screen now.
                if (e is CancellationException) throw e
                status.text = "Load failed — check network"
                // The exception message goes through URL masking before it is shown.
                toastSanitized("Load failed: ${e.message}")
            } finally {
                // Hides the spinner whether the load succeeds or throws, unless a newer load runs.
                if (isActive) loading.visibility = View.GONE
            }
        }
    }

    /** Launch the player for a tapped card. */
    private fun onEventSelected(ev: SportsEvent) {
        if (resolving) return
        if (ev.sources.isEmpty()) {
            Toast.makeText(this, "Stream goes live at kickoff", Toast.LENGTH_SHORT).show()
            return
        }
        resolving = true
        status.text = "Opening stream…"
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_EVENT_ID, ev.id)
            .putExtra(PlayerActivity.EXTRA_TITLE, ev.name))
        status.text = ""
        resolving = false
    }

    /** Shows the message with any URLs masked. */
    private fun toastSanitized(msg: String) {
        Toast.makeText(this, msg.replace(URL_RE, "[link]"), Toast.LENGTH_LONG).show()
    }

    /**
     * Unknown ids fall back to the id itself as the label.
     */
    private fun labelFor(id: String): String = CATS.firstOrNull { it.first == id }?.second ?: id

    companion object {
        // (category id, label). Order = tab order.
        private val CATS = listOf(
            "basketball" to "Basketball",
            "soccer"     to "Soccer",
            "hockey"     to "Hockey",
            "combat"     to "Combat / UFC",
            "baseball"   to "Baseball",
            "football"   to "NFL",
            "motorsport" to "Racing",
            "tennis"     to "Tennis",
            "cricket"    to "Cricket",
        )
        private val URL_RE = Regex("https?://\\S+")
    }
}

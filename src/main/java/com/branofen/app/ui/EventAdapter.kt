/*
 * Shows sports events as a RecyclerView list. submit replaces the whole list and redraws it,
 * onBindViewHolder fills one item_event row from one SportsEvent, and a click on a row passes that
 * event to onSelect. The quality badge is looked up from Repository.bestQualityLabel on every
 * bind, so it reflects whatever the repository holds at that moment.
 */
package com.branofen.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.branofen.app.R
import com.branofen.app.data.Repository
import com.branofen.app.data.SportsEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EventAdapter(private val onSelect: (SportsEvent) -> Unit) :
    RecyclerView.Adapter<EventAdapter.VH>() {

    private val events = mutableListOf<SportsEvent>()
    /**
     * Uses the device locale, so a row reads something like "Sat 3:30 PM".
     */
    private val timeFmt = SimpleDateFormat("EEE h:mm a", Locale.getDefault())

    fun submit(list: List<SportsEvent>) {
        // The whole list is replaced, so every row is redrawn; there is no per-item diffing.
        events.clear(); events.addAll(list); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_event, parent, false)
        return VH(v)
    }

    override fun getItemCount() = events.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ev = events[position]
        val live = ev.sources.any { it.live }
        holder.liveBadge.visibility = if (live) View.VISIBLE else View.GONE
        // listOfNotNull drops a null league, giving just "Soccer" instead of "Premier League ·
        // Soccer".
        holder.eyebrow.text = listOfNotNull(ev.league, ev.category.replaceFirstChar { it.uppercase() }).joinToString(" · ")
        holder.title.text = ev.name

        val meta = mutableListOf<String>()
        // matchTimestamp is in seconds and Date takes milliseconds, hence the ×1000. The start
        // time is shown only before the event is live and only when the timestamp is positive.
        if (!live && ev.matchTimestamp > 0) meta += timeFmt.format(Date(ev.matchTimestamp * 1000))
        ev.viewers?.let { meta += "${formatViewers(it)} watching" }
        holder.meta.text = meta.joinToString(" · ")

        val q = Repository.bestQualityLabel(ev.id)
        // The badge needs both a known label and a live source; otherwise it is hidden so a
        // recycled row does not keep an old value.
        if (q != null && live) {
            holder.quality.text = q.uppercase()
            holder.quality.visibility = View.VISIBLE
        } else holder.quality.visibility = View.GONE

        holder.sources.text = when {
            ev.sources.isEmpty() -> "Stream at kickoff"
            ev.sources.size == 1 -> "1 stream · auto-play"
            else -> "${ev.sources.size} streams · auto-play best"
        }
        holder.itemView.setOnClickListener { onSelect(ev) }
        // The row grows to 104% while focused and shrinks back to 100% when focus leaves, over 120
        // ms.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.04f else 1f).scaleY(if (hasFocus) 1.04f else 1f)
                .setDuration(120).start()
        }
    }

    /**
     * Locale.US keeps a dot as the decimal mark. For example, 1530 becomes 1.53 and prints "1.5k",
     * while 999 prints "999".
     */
    private fun formatViewers(v: Long): String =
        if (v >= 1000) String.format(Locale.US, "%.1fk", v / 1000.0) else v.toString()

    /**
     * Looks up each child view once per inflated row, so binding does not repeat findViewById.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val liveBadge: TextView = v.findViewById(R.id.live_badge)
        val eyebrow: TextView = v.findViewById(R.id.eyebrow)
        val title: TextView = v.findViewById(R.id.title)
        val meta: TextView = v.findViewById(R.id.meta)
        val quality: TextView = v.findViewById(R.id.quality)
        val sources: TextView = v.findViewById(R.id.sources)
    }
}

package com.branofen.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host's part under Robolectric: Android's launch of an activity and its main looper. */
object Host {

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent names, as a launcher does. */
    fun launch(): ActivityController<out Activity> {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        return start(Class.forName(info.name).asSubclass(Activity::class.java), intent.setClassName(info.packageName, info.name))
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup()

    /** Runs the main looper, its clock following real time, until done() holds or the time is up. */
    fun runUntil(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            looper.idleFor(java.time.Duration.ofMillis(now - last))
            last = now
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Lets the main looper's clock run on for the given time. */
    fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        runUntil(ms + 1_000) { System.currentTimeMillis() >= end }
    }

    /** The main screen's load is done: spinner hidden, status line counting the events. */
    fun loaded(a: Activity) = a.findViewById<View>(R.id.loading).visibility == View.GONE &&
        a.findViewById<TextView>(R.id.status).text.endsWith(" events")

    fun tabs(a: Activity): List<TextView> = a.findViewById<LinearLayout>(R.id.tabs).let { row ->
        (0 until row.childCount).map { row.getChildAt(it) as TextView }
    }

    /** The card at [pos], scrolled into view. */
    fun card(a: Activity, pos: Int): View {
        val grid = a.findViewById<RecyclerView>(R.id.grid)
        grid.scrollToPosition(pos)
        runUntil { grid.findViewHolderForAdapterPosition(pos) != null }
        return grid.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** The texts a view shows: its own, or its visible children's. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}

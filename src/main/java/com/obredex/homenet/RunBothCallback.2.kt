/*
 * Callback that records one network's response under its name, then calls runBoth again with the
 * next index and the same action, map, view and minutes.
 */
package com.obredex.homenet

import android.widget.TextView

/** Stores one network's result and moves on to the next step of the run. */
internal class RunBothCallback(
    private val results: HashMap<String, String>,
    private val t: String,
    private val screen: GuestScreen,
    private val action: String,
    private val i: Int,
    private val out: TextView,
    private val timerMin: Int,
) : (String) -> Unit {
    /**
     * The shared map collects results across steps, so later steps see earlier entries.
     */
    override fun invoke(res: String) { results[t] = res; screen.runBoth(action, i + 1, results, out, timerMin) }
}

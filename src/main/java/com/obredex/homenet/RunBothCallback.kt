/*
 * Records one step's outcome under its item and calls the screen's runBoth at the next index, so
 * the steps run one after another. The class itself is ControlsScreen's form; GuestForm is
 * GuestScreen's, which records the verdict line and passes the same action, map, view and minutes.
 */
package com.obredex.homenet

import android.widget.TextView

class RunBothCallback(
    private val results: HashMap<String, String>,
    private val item: String,
    private val screen: ControlsScreen,
    private val actionName: String,
    private val index: Int,
    private val uiAction: Ui.Action,
    private val done: (List<String>) -> Unit
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        // A repeated item overwrites its earlier result.
        results.put(item, if (ok) "نجح" else "فشل: " + msg)
        screen.runBoth(actionName, index + 1, results, uiAction, done)
    }

    /** Stores one network's result and moves on to the next step of the run. */
    internal class GuestForm(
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
}

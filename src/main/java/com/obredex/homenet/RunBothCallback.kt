/*
 * Records one step's outcome under its item and calls the screen's runBoth at the next index, so
 * the steps run one after another.
 */
package com.obredex.homenet

class RunBothCallback(
    private val results: HashMap<String, String>,
    private val item: String,
    private val screen: ControlsScreen,
    private val actionName: String,
    private val index: Int,
    private val uiAction: Ui.Action,
    private val done: (List<String>) -> Unit
) : Function2<Boolean, String, Unit> {
    override fun invoke(ok: Boolean, msg: String) {
        // A repeated item overwrites its earlier result.
        results.put(item, if (ok) "نجح" else "فشل: " + msg)
        screen.runBoth(actionName, index + 1, results, uiAction, done)
    }
}

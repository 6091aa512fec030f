/*
 * Handles the router's answer to a block attempt. On success it reports to the action and the
 * screen, then posts the blocked state for this MAC to the backend. On failure it reports the
 * router's message instead.
 */
package com.obredex.homenet

import org.json.JSONObject

/** BlockAttempt — handle the router's answer to a block and report the outcome */
internal class BlockAttempt(
    private val res: Pair<Boolean, String>,
    private val action: Ui.Action?,
    private val screen: DeviceScreen
) : () -> Unit {
    override fun invoke() {
        // The first value is the success flag and the second is the router's message; a null
        // action leaves only the screen's attempt note.
        if (res.first) {
            action?.ok("اتقطع من الراوتر، والقراءة أكدت")
            screen.noteAttempt("اتقطع من الراوتر")
            // tell the backend the device is cut
            Net.post(screen.act, "/api/zte/state",
                JSONObject().put("mac", screen.dev.mac)
                    .put("blocked", true),
                cb = IgnoreNetResAfterBlock)
        } else {
            action?.fail("الراوتر مرفضش التنفيذ: ${res.second}")
            screen.noteAttempt("فشل على الراوتر: ${res.second}")
        }
        // Runs on both paths, so the rules are reloaded and the screen refreshed whether the block
        // held or not.
        screen.loadRules("بعد القطع")
        screen.refresh()
    }
}

/*
 * Handles a server response carrying router login data. A failed request or missing credentials is
 * reported as an error. Otherwise the user and password are stored as secrets, any host candidates
 * are stored, pulled runs, and success is reported with the hosts listed. Each outcome goes to the
 * Ui.Action when one is given, else straight into the output view in red or green.
 */
package com.obredex.homenet

import android.widget.TextView

internal class FetchZteCallback(
    private val action: Ui.Action?,
    private val output: TextView,
    private val screen: SettingsScreen,
    private val pulled: () -> Unit = {}
) : (Net.Res) -> Unit {
    override fun invoke(res: Net.Res) {
        if (!res.ok) {
            if (action != null) action.fail(res.err()) else {
                output.text = "فشل: " + res.err()
                output.setTextColor(Ui.RED)
            }
            return
        }
        val o = res.json()
        val user = o.optString("user")
        val pass = o.optString("pass")
        val hostArr = o.optJSONArray("host_candidates")
        val hosts = ArrayList<String>()
        if (hostArr != null) for (j in 0 until hostArr.length()) hosts.add(hostArr.optString(j))
        // An empty user or password counts as failure even on an ok response, and then nothing is
        // stored.
        if (user.isEmpty() || pass.isEmpty()) {
            val msg = "السيرفر رد بس من غير بيانات دخول، فالراوتر مش هيتقرا بيها"
            if (action != null) action.fail(msg) else {
                output.text = "فشل: " + msg
                output.setTextColor(Ui.RED)
            }
            return
        }
        Store.putSecret(screen.act, "zte_user", user)
        Store.putSecret(screen.act, "zte_pass", pass)
        // Hosts are saved comma-joined only when present, so an empty list leaves any earlier
        // zte_hosts value in place.
        if (hosts.isNotEmpty()) Store.put(screen.act, "zte_hosts", hosts.joinToString(","))
        pulled()
        val okMsg = "نجح: اتسحبت بيانات الدخول" +
            (if (hosts.isNotEmpty()) " • العناوين: " + hosts.joinToString("، ") else " • مفيش عناوين في الرد")
        if (action != null) action.ok(okMsg) else {
            output.text = okMsg
            output.setTextColor(Ui.GREEN)
        }
    }
}

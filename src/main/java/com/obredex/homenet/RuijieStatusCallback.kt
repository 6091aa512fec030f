/*
 * Maps a status response onto the action: success only when the nested ruijie object has ok true,
 * a note when the server answered without that, failure when the request failed.
 */
package com.obredex.homenet

internal class RuijieStatusCallback(private val saveA: Ui.Action) : (Net.Res) -> Unit {
    override fun invoke(res: Net.Res) {
        if (res.ok) {
            val r = res.json().optJSONObject("ruijie")
            if (r != null && r.optBoolean("ok")) {
                saveA.ok("نجح: السيرفر شغال وRuijie متصل")
            } else {
                saveA.note("السيرفر شغال بس Ruijie مش متصل")
            }
        } else {
            saveA.fail(res.err())
        }
    }
}

/*
 * Arms or cancels the server guest timer for each network and saves each expiry locally under
 * guest_until_<target>; arm writes the expiry, cancel writes 0 (a failed request puts the old value
 * back), and leftText turns the saved value into display text.
 */
package com.obredex.homenet

import android.content.Context
import org.json.JSONObject

/**
 * تشغيل وإلغاء مؤقت الزاير على السيرفر، وحفظ وقت انتهائه محلياً لكل شبكة
 * عشان يتعرض للمستخدم.
 */
object GuestArmFlow {

    fun arm(c: Context, minutes: Int, before: Map<String, String>,
            opened: List<String>): GuestArm.Plan {
        val cur = Guest.current(c)
        val sid = cur?.id?.toString() ?: ""
        val pl = GuestArm.plan(minutes, sid, before, opened)
        // A plan with arm false skips both the request and the local writes.
        if (!pl.arm) return pl

        val body = JSONObject()
            .put("minutes", minutes)
            .put("sid", sid)
            .put("targets", pl.targets.joinToString(","))
        // A failed or refused request puts back what was saved before, so no timer shows that the
        // server never armed.
        Net.post(c, "/api/guest/timer", body, cb = keepOnFailure(c, pl.targets))

        // 60L makes the product Long; for example, 30 minutes adds 1800 to Guest.now().
        val until = Guest.now() + minutes * 60L
        for (tg in pl.targets) Store.put(c, "guest_until_$tg", "$until")
        return pl
    }

    fun cancel(c: Context, closed: List<String>) {
        val ts = GuestArm.cancelTargets(closed)
        // With no targets, nothing is posted and nothing is saved.
        if (ts.isEmpty()) return
        val body = JSONObject()
            .put("minutes", 0)
            .put("targets", ts.joinToString(","))
        // A failed cancel puts back the saved expiry, since the server timer still runs.
        Net.post(c, "/api/guest/timer", body, cb = keepOnFailure(c, ts))
        // Writing 0 makes leftText return an empty string for these networks.
        for (tg in ts) Store.put(c, "guest_until_$tg", "0")
    }

    /** The timer request's callback: a failed reply puts back what these networks had saved before. */
    private fun keepOnFailure(c: Context, targets: List<String>): (Net.Res) -> Unit {
        val old = targets.associateWith { Store.get(c, "guest_until_$it", "0") }
        return { r -> if (!r.ok) for ((tg, v) in old) Store.put(c, "guest_until_$tg", v) }
    }

    /** نص المؤقت المعروض للشبكة دي، أو فاضي لو مفيش مؤقت محفوظ. */
    fun leftText(c: Context, target: String): String {
        val until = (Store.get(c, "guest_until_$target", "0").toLongOrNull() ?: 0L)
        val left = until - Guest.now()
        return when {
            // A missing or unparsable saved value reads as 0 and ends up here.
            until <= 0 -> ""
            left <= 0 -> "المؤقت خلص — الوركر بيحاول يقفلها"
            else -> "مؤقت: بيتقفل بعد " + Fmt.left(until)
        }
    }
}

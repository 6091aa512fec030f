/*
 * Runs a probe off the main thread, saves its kind and router age in Store, and notifies only when
 * the kind changes to or from OK. A switch between two fault kinds stays silent.
 */
package com.obredex.homenet

import android.content.Context

/** مراقب الاتصال: يكشف تغيّر الحالة (نزول/عودة) ويرسل إشعار محلي. */
object ConnWatch {

    fun check(c: Context) {
        Thread {
            val st = Conn.probe(c, 4000)
            // A missing or unparsable stored kind becomes -1, so the first probe records the state
            // without notifying.
            val prev = Store.get(c, "conn_kind", "-1").toIntOrNull() ?: -1
            Store.put(c, "conn_kind", st.kind.toString())
            Store.put(c, "zte_age", st.routerAgeSec.toString())
            if (prev < 0 || prev == st.kind) return@Thread
            when {
                st.kind == Conn.OK -> notify(c, "النت رجع", "الشبكة رجعت شغالة على البيت.")
                prev == Conn.OK -> notify(c, "النت فصل",
                    "الشبكة واقفة: " + Conn.label(st.kind))
                else -> {} /* تغيّر من عطل لآخر — لا إزعاج */
            }
        }.start()
    }

    private fun notify(context: Context, title: String, body: String) {
        try {
            val stamp = AlertLogic.stamp(System.currentTimeMillis() / 1000)
            Notifier.post(context, "$title\n$stamp\n$body", 1002)
        } catch (_: Exception) {}
    }

    private const val CHANNEL = "homenet_alerts_v1"
}

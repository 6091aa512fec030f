/*
 * One level for the network and each device, shared by the device list and the device page:
 * 0 good, 1 in doubt (stale numbers, router or server not answering), 2 cut, 3 offline.
 */
package com.obredex.homenet

import android.content.Context

object Status {
    /** Level of the numbers the app shows, from Conn's kind and the router snapshot's age. */
    fun network(connKind: Int, zteAge: Long): Int =
        if (connKind != Conn.OK || zteAge > 900) 1 else 0

    /** As [network], but the router's age only counts while the phone is at home. */
    fun dotLevel(connKind: Int, zteAge: Long, atHome: Boolean): Int =
        if (connKind != Conn.OK || (atHome && zteAge > 900)) 1 else 0

    fun netLevel(c: Context): Int = network(
        Store.get(c, "conn_kind", "0").toIntOrNull() ?: 0,
        Store.get(c, "zte_age", "0").toLongOrNull() ?: 0L)

    fun device(d: Device, netLevel: Int): Int = when {
        d.blocked -> 2
        !d.online -> 3
        netLevel > 0 || d.stale > 0 -> 1
        else -> 0
    }

    fun deviceWhy(d: Device, netLevel: Int): String = when {
        netLevel > 0 -> MainActivity.current?.let { Conn.label(Store.get(it, "conn_kind", "0").toIntOrNull() ?: 0) }.orEmpty()
            .ifEmpty { "الأرقام قديمة" }
        d.stale > 0 -> "آخر قراءة للجهاز قبل ${Fmt.duration(d.stale)}"
        else -> ""
    }

    fun color(level: Int): Int = when (level) {
        0 -> Ui.GREEN
        1 -> Ui.AMBER
        2 -> Ui.RED
        else -> Ui.MUTED
    }
}

/*
 * Rebuilds the screen's device box from a device-list response. It clears the box, then shows an
 * error line, an empty notice, or one bold header per group with a bullet line per device. Devices
 * are copied into GuestDevices rows, and GuestDevices decides the grouping, labels and line text.
 */
package com.obredex.homenet

class LoadGuestDevicesAction(
        private val screen: ControlsScreen,
        private val res: Net.Res
) : (() -> Unit) {
    override fun invoke() {
        // Clearing first means each call replaces earlier output instead of appending to it.
        screen.devBox.removeAllViews()
        if (!res.ok) {
            screen.devBox.addView(
                    Ui.txt(screen.act,
                            "مش قادر أقرا الأجهزة — " + res.err(),
                            13f,
                            Ui.AMBER)
            )
            // Stop here so that a failed response is never parsed.
            return
        }
        val devices: List<Device> = Device.list(res.json())
        val rows: List<GuestDevices.Row> =
                devices.map {
                    GuestDevices.Row(
                            it.source,
                            it.routerName,
                            it.mac,
                            it.title,
                            it.online
                    )
                }
        val groups = GuestDevices.group(rows)
        // No groups means a single muted notice in place of any headers.
        if (groups.isEmpty()) {
            screen.devBox.addView(
                    Ui.txt(screen.act,
                            "مفيش أجهزة متسجلة على راوترات الضيوف دلوقتي.",
                            13f,
                            Ui.MUTED)
            )
            return
        }
        for (g in groups) {
            // The header is the group label, a dash and that group's row count.
            screen.devBox.addView(
                    Ui.txt(screen.act,
                            g.label + " — " + g.rows.size + " جهاز",
                            13f,
                            Ui.TEXT,
                            true)
            )
            for (r in g.rows) {
                screen.devBox.addView(
                        Ui.txt(screen.act,
                                "• " + GuestDevices.line(r) + " — " + GuestDevices.onlineText(r),
                                14f,
                                Ui.MUTED)
                )
            }
        }
    }
  }

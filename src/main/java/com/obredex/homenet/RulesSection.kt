/*
 * Rebuilds a container from the rules read off the router. A failed read shows only a red error
 * line. Otherwise it shows a header with the tag and count, then each rule's name, MAC, id and
 * state, and an undo button for rules whose name starts with HomeNet-.
 */
package com.obredex.homenet

import android.widget.LinearLayout

/** RulesSection — show the rules read from the router */
internal class RulesSection(
    private val box: LinearLayout,
    private val ok: Boolean,
    private val screen: DeviceScreen,
    private val tag: String,
    private val rules: List<ZteClient.ParentRule>
) : () -> Unit {
    override fun invoke() {
        // Clearing first lets this run again without stacking old rows.
        box.removeAllViews()
        if (!ok) {
            box.addView(Ui.txt(screen.act,
                "مش قادر أقرا قواعد الراوتر دلوقتي",
                12f, Ui.RED)); return
        }
        box.addView(Ui.txt(screen.act,
            "قواعد الراوتر ($tag): ${Fmt.num(rules.size)}",
            12f, Ui.PRIMARY, true))
        if (rules.isEmpty()) box.addView(Ui.txt(screen.act,
            "مفيش أي قاعدة محفوظة على الراوتر", 12f, Ui.MUTED))
        // Directional isolate marks keep each left-to-right name and MAC intact inside the
        // right-to-left line.
        rules.forEach { r ->
            box.addView(Ui.txt(screen.act,
                "⁦${r.name}⁩  ⁦${r.mac}⁩", 12f, Ui.TEXT, true))
            // Only an enabled value of exactly "1" shows as active; any other value shows as
            // stopped.
            box.addView(Ui.txt(screen.act,
                "id ${r.instId} • ${if (r.enabled=="1") "مفعّلة" else "موقوفة"}",
                11f, Ui.MUTED))
            // only rules named HomeNet- get an undo button
            if (r.name.startsWith("HomeNet-"))
                box.addView(Ui.spaced(screen.act, Ui.btn(screen.act,
                    "تراجع: احذف القاعدة", 0xFFFEF2F2.toInt(), Ui.RED,
                    UndoRuleAction(screen, r)), 6f))
        }
    }
}

/*
 * The main router's own settings through ZteClient: its Wi-Fi radios, the guest network, a reboot,
 * and sites blocked as parental rules.
 */
package com.obredex.homenet

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

class RouterScreen(act: MainActivity) : Screen(act) {

    override val title get() = "الراوتر"

    private var body: LinearLayout? = null

    override fun build(): View {
        val scroll = ScrollView(act)
        val b = Ui.screenBg(act)
        body = b
        val p = Ui.dp(act, 14f)
        b.setPadding(p, p, p, p)
        scroll.addView(b)
        return scroll
    }
}

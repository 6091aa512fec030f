/*
 * Opens the system share chooser for a prepared send intent, using the screen's activity to start
 * it.
 */
package com.obredex.homenet

import android.content.Intent

internal class ExportAuditSendAction(private val screen: SettingsScreen, private val send: Intent) : () -> Unit {
    override fun invoke() {
        screen.act.startActivity(Intent.createChooser(send, "ابعت السجل"))
    }
}

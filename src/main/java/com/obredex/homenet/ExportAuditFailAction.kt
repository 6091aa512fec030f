/*
 * Toasts a failure text with the exception's message, or nothing after the prefix when the message
 * is null.
 */
package com.obredex.homenet

internal class ExportAuditFailAction(private val screen: SettingsScreen, private val e: Exception) : () -> Unit {
    override fun invoke() {
        Ui.toast(screen.act, "فشل: " + (e.message ?: ""))
    }
}

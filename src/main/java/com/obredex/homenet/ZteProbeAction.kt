/*
 * Reports a ZTE probe result as success with the probe text prefixed, or as failure with the bare
 * text.
 */
package com.obredex.homenet

internal class ZteProbeAction(private val p: ZteClient.Probe, private val testA: Ui.Action) : () -> Unit {
    override fun invoke() {
        if (p.ok) testA.ok("نجح: " + p.text) else testA.fail(p.text)
    }
}

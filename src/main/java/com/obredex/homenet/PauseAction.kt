/*
 * Posts an hour count typed into a text field to the pause endpoint, converted to minutes.
 */
package com.obredex.homenet

import android.widget.EditText

import org.json.JSONObject

class PauseAction(private val hours: EditText, private val screen: ControlsScreen) : () -> Unit {
    override fun invoke() {
      // Blank or non-numeric text becomes 0, so the check below rejects it.
      val h = hours.getText().toString().trim().toIntOrNull()?: 0
      if (h <= 0) { Ui.toast(screen.act, "اكتب عدد ساعات"); return }
      Net.post(screen.act, "/api/pause", JSONObject().put("minutes", h * 60), cb = PauseResultCallback(screen, h))
    }
  }

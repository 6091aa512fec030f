/*
 * Builds a backup JSON from saved rules and the device list in a response, shows it in the
 * screen's backup box, stores it with Backup.save and toasts the user.
 */
package com.obredex.homenet

import org.json.JSONArray
import org.json.JSONObject

internal class BackupSaveCallback(
    private val rules: JSONArray?,
    private val screen: SettingsScreen
) : (Net.Res) -> Unit {
    override fun invoke(res: Net.Res) {
        val allDevices = res.json().optJSONArray("devices")
        val backup = JSONObject()
        // A null rules array becomes an empty array, so the rules key is always present.
        backup.put("rules", rules ?: JSONArray())
        val names = JSONArray()
        if (allDevices != null) {
            for (i in 0 until allDevices.length()) {
                // Entries that are not objects are skipped, and missing fields become empty
                // strings through optString.
                val dev = allDevices.optJSONObject(i) ?: continue
                names.put(
                    JSONObject()
                        .put("id", dev.optString("id"))
                        .put("name", dev.optString("name"))
                        .put("icon", dev.optString("icon"))
                )
            }
        }
        backup.put("names", names)
        screen.backupBox.setText(backup.toString())
        Backup.save(screen.act, backup.toString())
        Ui.toast(screen.act, "النسخة جاهزة — انسخها واحفظها")
    }
}

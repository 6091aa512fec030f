/*
 * Keeps dated JSON backups in the app's private files directory. save writes one file per calendar
 * day, so a second save on the same day overwrites that day's file, and then prunes old copies.
 * latest picks the newest file by modification time, and lastText turns that time into a rough
 * relative label. autoFetch pulls a new backup through Net only when the newest copy is 24 hours
 * old or more.
 */
package com.obredex.homenet

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// النسخ المحلية على الموبايل: بتتحفظ في مجلد backups وبيفضل منها آخر 14 نسخة بس.
object Backup {
    /**
     * mkdirs runs on every call, so callers never get a missing directory.
     */
    private fun dir(c: Context): File =
        File(c.filesDir, "backups").apply { mkdirs() }

    private fun name(): String =
        "homenet-backup-" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + ".json"

    fun latest(c: Context): File? =
        dir(c).listFiles()?.filter { it.isFile && it.name.endsWith(".json") }
            ?.maxByOrNull { it.lastModified() }

    fun lastAt(c: Context): Long = latest(c)?.lastModified() ?: 0L

    fun lastText(c: Context): String {
        val at = lastAt(c)
        // An age of 0 means latest found no .json file.
        if (at <= 0) return "لسه مفيش نسخة على الموبايل"
        val d = System.currentTimeMillis() - at
        return when {
            // Whole hours and days are truncated, so 5 hours gives 5 hours and 50 hours gives 2
            // days.
            d < 3_600_000 -> "قبل لحظات"
            d < 86_400_000 -> "قبل ${d / 3_600_000} ساعة"
            else -> "قبل ${d / 86_400_000} يوم"
        }
    }

    fun save(c: Context, body: String): File? = try {
        File(dir(c), name()).apply {
            writeText(body)
            // اعتماد على آخر 14 نسخة بس
            dir(c).listFiles()?.sortedByDescending { it.lastModified() }
                ?.drop(14)?.forEach { it.delete() }
        }
    } catch (e: Exception) {
        // Any failure while writing or pruning returns null instead of throwing.
        null
    }

    // لو مفيش نسخة أو آخر نسخة أقدم من 24 ساعة يسحب واحدة جديدة.
    fun autoFetch(c: Context) {
        val last = latest(c)
        if (last != null && System.currentTimeMillis() - last.lastModified() < 86_400_000) return
        // Only a successful response is saved, and the result of save is ignored.
        Net.get(c, "/api/backup") { r -> if (r.ok) save(c, r.body) }
    }
}

/*
 * Formats a throwable with a time and a place label, keeps only the latest one under a single
 * Store key, and builds a card from it. Store and clipboard calls are wrapped so a failure inside
 * crash handling is swallowed instead of thrown again.
 */
package com.obredex.homenet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.LinearLayout
import java.io.PrintWriter
import java.io.StringWriter

// The app's own crashes: saved on the phone, shown where they happened, and copyable with the full trace.
object Crash {
    /**
     * One key only, so each save replaces the previous crash.
     */
    private const val K_LAST = "last_crash"

    // the whole stack as Java itself prints it.
    fun trace(e: Throwable): String = try {
        val sw = StringWriter(); e.printStackTrace(PrintWriter(sw)); sw.toString()
    } catch (_: Throwable) { "${e.javaClass.name}: ${e.message ?: ""}" }

    /**
     * A time and place line comes first, then the class and message, then the full trace.
     */
    fun detail(where: String, e: Throwable): String =
        "[${Fmt.time(Guest.now())}] $where\n${e.javaClass.name}: ${e.message ?: ""}\n${trace(e)}"

    // always saves the full detail; failures while saving are ignored.
    fun save(c: Context, where: String, e: Throwable) { try { Store.put(c, K_LAST, detail(where, e)) } catch (_: Throwable) {} }

    /**
     * Empty means nothing saved, since clear writes an empty string instead of removing the key.
     */
    fun last(c: Context): String = runCatching { Store.get(c, K_LAST, "") }.getOrDefault("")

    fun clear(c: Context) { try { Store.put(c, K_LAST, "") } catch (_: Throwable) {} }

    fun copy(c: Context, text: String) {
        runCatching {
            (c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("error", text))
        }
    }

    // a card with the real first lines of the trace + a copy button.
    fun card(c: Context, where: String, e: Throwable): LinearLayout {
        // Built once here, so the copy button copies the text with the time at card creation, not
        // at press.
        val d = detail(where, e)
        val box = Ui.card(c)
        box.addView(Ui.txt(c, "وقفت هنا: $where", 18f, Ui.RED, true))
        box.addView(Ui.spaced(c, Ui.txt(c, "${e.javaClass.simpleName}: ${e.message ?: "من غير رسالة"}", 14f, Ui.TEXT, true), 8f))
        // Lines are trimmed before the check, so indented frames match, while "Caused by" and "...
        // more" lines drop out; at most three frames remain.
        val frames = trace(e).lines().filter { it.trim().startsWith("at ") }.take(3).joinToString("\n")
        // Empty when the fallback trace holds no frames, and then this view is not added.
        if (frames.isNotEmpty()) box.addView(Ui.spaced(c, Ui.txt(c, frames, 13f, Ui.MUTED), 8f))
        box.addView(Ui.spaced(c, Ui.action(c, "انسخ تفاصيل الخطأ") { a ->
            copy(c, d); a.ok("اتنسخ — ابعته زي ما هو")
        }, 12f))
        return box
    }
}

/*
 * Takes a report out of the app: csv makes a spreadsheet file, pdf lays out titled sections of
 * label/value rows on A4 pages with android.graphics.pdf, and share writes the bytes into the
 * cache and hands them to another app by ACTION_SEND through the app's file provider (Files).
 */
package com.obredex.homenet

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File

/** تصدير التقارير: CSV وPDF ومشاركتهم. */
object Export {

    /** UTF-8 with a byte-order mark so Excel reads the Arabic; cells are quoted when needed. */
    fun csv(rows: List<List<String>>): ByteArray =
        ("\uFEFF" + rows.joinToString("\r\n") { r ->
            r.joinToString(",") { if (it.any { ch -> ch == ',' || ch == '"' || ch == '\n' }) "\"" + it.replace("\"", "\"\"") + "\"" else it }
        } + "\r\n").toByteArray()

    /** A4 pages: the title, a subtitle line, then each section's heading and its rows, right to left. */
    fun pdf(c: Context, title: String, subtitle: String, sections: List<Pair<String, List<Pair<String, String>>>>): ByteArray {
        val doc = PdfDocument()
        val w = 595; val h = 842; val m = 40f
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.TEXT; textSize = 11f }
        val muted = Paint(text).apply { color = Ui.MUTED }
        val head = Paint(text).apply { color = Ui.PRIMARY; textSize = 14f; isFakeBoldText = true }
        var n = 0
        var page = doc.startPage(PdfDocument.PageInfo.Builder(w, h, ++n).create())
        var y = m
        fun line(s: String, p: Paint, right: Boolean, step: Float) {
            if (y + step > h - m) { doc.finishPage(page); page = doc.startPage(PdfDocument.PageInfo.Builder(w, h, ++n).create()); y = m }
            y += step
            p.textAlign = if (right) Paint.Align.RIGHT else Paint.Align.LEFT
            page.canvas.drawText(s, if (right) w - m else m, y, p)
        }
        line(title, Paint(head).apply { textSize = 20f }, true, 24f)
        line(subtitle, muted, true, 18f)
        for ((name, rows) in sections) {
            line(name, head, true, 30f)
            for ((k, v) in rows) {
                line(k, text, true, 17f)
                page.canvas.drawText(v, m, y, Paint(text).apply { textAlign = Paint.Align.LEFT })
            }
        }
        doc.finishPage(page)
        val out = ByteArrayOutputStream()
        doc.writeTo(out); doc.close()
        return out.toByteArray()
    }

    /** Saves [data] as cacheDir/[name] and offers it to other apps; [subject] titles the message. */
    fun share(c: Context, name: String, mime: String, data: ByteArray, subject: String) {
        File(c.cacheDir, name).writeBytes(data)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, Uri.parse("content://${c.packageName}.files/$name"))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        c.startActivity(Intent.createChooser(send, subject))
    }
}

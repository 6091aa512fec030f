/*
 * Shows a two-tab log screen and lets the user export what it shows as CSV. build creates the tab
 * chips, an export button and an empty list container. load fetches the selected tab's endpoint
 * and fills that container with one card per row. The rows from the latest successful reply are
 * kept in lastRows, which exportRows writes to a CSV file and offers through a share chooser. load
 * does nothing until build has created the list container.
 */
package com.obredex.homenet

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// تبويب "السجل": سجل الدخول/الخروج، والأوامر اللي اتعملت.
class LogScreen(act: MainActivity) : Screen(act) {
    override val title = "السجل"
    /**
     * Selects both the endpoint used in load and the chip highlighted by style.
     */
    private var tab = 0              // 0=الدخول/الخروج، 1=الأوامر
    private lateinit var listBox: LinearLayout
    /**
     * Filled in index order, so chips[i] belongs to tab i; cleared at the start of build so a
     * rebuild holds no stale views.
     */
    private val chips = ArrayList<TextView>()

    /**
     * Rows of the latest successful reply; while it is non-empty, load keeps the old list visible
     * instead of showing the loading text.
     */
    private var lastRows: List<Row> = emptyList()

    override fun build(): View {
        chips.clear()
        val sc = ScrollView(act)
        val c = Ui.screenBg(act)
        Ui.dp(act, 14f).let { c.setPadding(it, it, it, it) }

        val tabs = Ui.row(act)
        val names = listOf("مين دخل وخرج", "الأوامر اللي عملتها")
        for (i in names.indices) {
            val t = Ui.txt(act, names[i], 13f, if (i == tab) Color.WHITE else Ui.TEXT, i == tab).apply {
                gravity = Gravity.CENTER
                background = Ui.round(act, if (i == tab) Ui.PRIMARY else Ui.CARD, 20f, Ui.LINE)
                setPadding(Ui.dp(act, 12f), Ui.dp(act, 7f), Ui.dp(act, 12f), Ui.dp(act, 7f))
                isClickable = true
                // tab is set first so both style and load see the new value.
                setOnClickListener { tab = i; style(); load() }
            }
            tabs.addView(t, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = Ui.dp(act, 6f) })
            chips.add(t)
        }
        c.addView(tabs)

        c.addView(Ui.spaced(act, Ui.soft(act, "تصدير السجل (CSV)") { exportRows() }, 8f))

        listBox = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        c.addView(Ui.spaced(act, listBox, 8f))

        sc.addView(c)
        return sc
    }

    private fun style() {
        // coerceAtMost(2) limits the loop to at most two chips.
        for (i in 0 until chips.size.coerceAtMost(2)) {
            val on = i == tab
            chips[i].setTextColor(if (on) Color.WHITE else Ui.TEXT)
            chips[i].background = Ui.round(act, if (on) Ui.PRIMARY else Ui.CARD, 20f, Ui.LINE)
        }
    }

    override fun refresh() = load()

    private fun exportRows() {
        if (lastRows.isEmpty()) { Ui.toast(act, "مفيش حاجة للتصدير"); return }
        // Starts the text with the Unicode byte order mark so readers recognise the Arabic headers
        // as UTF-8.
        val sb = StringBuilder("\uFEFF")
        sb.append("الوقت,النوع,الماك,تفاصيل\n")
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        for (r in lastRows) {
            // ts is in seconds and Date takes milliseconds, e.g. 1700000000 becomes 1700000000000;
            // commas in fields become spaces so each line keeps four columns.
            sb.append(fmt.format(Date(r.ts * 1000))).append(",")
              .append(r.title.replace(",", " ")).append(",")
              .append(r.sub.replace(",", " ")).append(",")
              .append(r.detail.replace(",", " ")).append("\n")
        }
        // الملف بيتكتب في cacheDir الخاص بالتطبيق وبيتشارك عن طريق content URI
        val file = File(act.cacheDir, "homenet-log-${System.currentTimeMillis()}.csv")
        // Kotlin's writeText defaults to UTF-8, and the millisecond timestamp in the name gives
        // each export its own file.
        file.writeText(sb.toString())
        val uri = Uri.parse("content://com.obredex.homenet.files/${file.name}")
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without its own permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        act.startActivity(Intent.createChooser(send, "ابعت السجل"))
    }

    private fun load() {
        // refresh can call this before build has run.
        if (!::listBox.isInitialized) return
        if (lastRows.isEmpty()) {
            listBox.removeAllViews()
            listBox.addView(Ui.txt(act, "بيتم التحميل...", 13f, Ui.MUTED))
        }
        val path = if (tab == 0) "/api/events" else "/api/log?limit=200"
        // Captures the tab at request time so a late reply for another tab is dropped.
        val asked = tab
        Net.get(act, path) { r ->
            if (asked != tab) return@get   // the reply of a tab the user has left
            listBox.removeAllViews()
            // On failure lastRows keeps its previous value.
            if (!r.ok) { listBox.addView(Ui.txt(act, "تعذر التحميل: ${r.err()}", 13f, Ui.RED)); return@get }
            val rows = if (tab == 0) Rows.events(r.json()) else Rows.log(r.json())
            // Assigned before the empty check, so an empty reply also clears what export would
            // write.
            lastRows = rows
            if (rows.isEmpty()) { listBox.addView(Ui.txt(act, "مفيش حاجة مسجلة لسه", 13f, Ui.MUTED)); return@get }
            for (row in rows) {
                val card = Ui.card(act, 12f)
                val top = Ui.row(act)
                top.addView(Ui.txt(act, row.title, 13f, Ui.TEXT, true).apply { setPadding(0, 0, Ui.dp(act, 12f), 0) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                top.addView(Ui.txt(act, Fmt.time(row.ts), 11f, Ui.MUTED),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = Ui.dp(act,8f); marginEnd = Ui.dp(act,8f) })
                card.addView(top)
                // Joins sub and detail with a bullet only when both are present, e.g. "AA" and ""
                // gives "AA", while "AA" and "X" gives "AA  •  X".
                val sub = buildString {
                    if (row.sub.isNotEmpty()) append(row.sub)
                    if (row.detail.isNotEmpty()) { if (isNotEmpty()) append("  •  "); append(row.detail) }
                }
                if (sub.isNotEmpty()) card.addView(Ui.spaced(act, Ui.txt(act, sub, 11f, Ui.MUTED), 4f))
                listBox.addView(Ui.spaced(act, card, 6f))
            }
        }
    }
}

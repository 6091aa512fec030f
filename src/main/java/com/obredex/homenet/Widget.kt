/*
 * Runs a home-screen widget that shows a one-line network summary and has two buttons that lock or
 * reopen all devices through a server. Each paint draws the label stored under w_count in Store
 * and binds the buttons to broadcasts back to this provider, which onReceive routes to lockAll.
 * refresh and lockAll make their HTTP calls on a new thread, write the resulting label to Store,
 * then repaint every instance via Net.onMain. Store is the only state shared between the network
 * side and the drawing side.
 */
package com.obredex.homenet

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class Widget : AppWidgetProvider() {
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Draws the cached label first so the widget shows something at once, then starts a
        // background refresh that repaints when it ends.
        ids.forEach { paint(context, mgr, it) }
        refresh(context)
    }
    override fun onReceive(context: Context, intent: Intent) {
        // super handles the standard widget broadcasts; only the two custom actions are acted on
        // here.
        super.onReceive(context, intent)
        when (intent.action) {
            LOCK -> lockAll(context, true)
            OPEN -> lockAll(context, false)
        }
    }

    companion object {
        const val LOCK = "com.obredex.homenet.WIDGET_LOCK"
        const val OPEN = "com.obredex.homenet.WIDGET_OPEN"

        fun paintAll(c: Context) {
            val mgr = AppWidgetManager.getInstance(c)
            val ids = mgr.getAppWidgetIds(ComponentName(c, Widget::class.java))
            ids.forEach { paint(c, mgr, it) }
        }

        private fun paint(c: Context, mgr: AppWidgetManager, id: Int) {
            val v = RemoteViews(c.packageName, R.layout.widget)
            v.setTextViewText(R.id.w_count, Store.get(c, "w_count", "شبكة البيت"))
            // Each button gets its own action and request code, so the two PendingIntents stay
            // distinct.
            v.setOnClickPendingIntent(R.id.w_lock, pendingBroadcast(c, LOCK, 1))
            v.setOnClickPendingIntent(R.id.w_open, pendingBroadcast(c, OPEN, 2))
            mgr.updateAppWidget(id, v)
        }

        private fun pendingBroadcast(c: Context, action: String, code: Int): PendingIntent {
            val i = Intent(c, Widget::class.java).setAction(action)
            return PendingIntent.getBroadcast(c, code, i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // يجيب الأجهزة المتصلة + التنبيهات من السيرفر
        fun refresh(c: Context) {
            // Without a configured server nothing is fetched and the widget keeps its stored
            // label.
            if (!Store.configured(c)) return
            val app = c.applicationContext
            Thread {
                var line: String? = null
                // 1) الأجهزة المتصلة
                try {
                    val url = URL("${Store.server(app)}/api/summary")
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15000; readTimeout = 20000
                        setRequestProperty("Authorization", "Bearer ${Store.token(app)}")
                    }
                    val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val j = JSONObject(body)
                    val online = j.optInt("online"); val total = j.optInt("total"); val blocked = j.optInt("blocked")
                    // Missing fields read as 0 through optInt. For example, online 3, total 5,
                    // blocked 1 takes the middle form with 3 and 1, while total 0 takes the first
                    // branch whatever the other counts are.
                    line = if (total == 0) "مفيش أجهزة" else if (blocked > 0) "$online متصل · $blocked مقطوع" else "$online متصل من $total"
                } catch (e: Exception) { }

                // 2) التنبيهات — لو فيه غير مقروء، بيظهر
                if (line != null) {
                    // Alerts are fetched only after the summary succeeded; if this call fails, the
                    // summary line is kept without an alert count.
                    try {
                        val ca = URL("${Store.server(app)}/api/alerts?limit=1").openConnection() as HttpURLConnection
                        ca.connectTimeout = 10000; ca.readTimeout = 12000
                        ca.setRequestProperty("Authorization", "Bearer ${Store.token(app)}")
                        val abody = ca.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        val unread = JSONObject(abody).optInt("unread")
                        if (unread > 0) line = "$line · $unread تنبيه"
                    } catch (e: Exception) { }
                }

                var saved = false
                if (line != null) {
                    try {
                        Store.put(app, "w_count", line)
                        saved = true
                    } catch (e: Exception) { }
                }
                // When the summary failed, an existing label is left in place, so the last good
                // text survives an outage; the fallback text is written only when nothing was
                // stored before.
                if (!saved) {
                    if (Store.get(app, "w_count", "").isEmpty()) Store.put(app, "w_count", "مش قادر أوصل للسيرفر")
                }
                Net.onMain { paintAll(app) }
            }.start()
        }

        private fun lockAll(c: Context, on: Boolean) {
            val app = c.applicationContext
            Thread {
                try {
                    val url = URL("${Store.server(app)}/api/lockall")
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"; doOutput = true; connectTimeout = 20000; readTimeout = 45000
                        setRequestProperty("Authorization", "Bearer ${Store.token(app)}")
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    }
                    val body = JSONObject().put("on", on).toString()
                    conn.outputStream.write(body.toByteArray(Charsets.UTF_8))
                    val code = conn.responseCode
                    // errorStream may be null for a failed status, hence the empty-string default.
                    val txt = (if (code in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    Store.put(app, "w_count", if (on) "اتقفل الكل" else "رجع الكل")
                    // On a non-2xx status this overwrites the label set just above with the
                    // failure prefix plus at most 40 characters of the reply.
                    if (code !in 200..299) Store.put(app, "w_count", "فشل: " + txt.take(40))
                } catch (e: Exception) {
                    // Any exception during the request leaves the same fallback text that refresh
                    // uses.
                    Store.put(app, "w_count", "مش قادر أوصل للسيرفر")
                }
                Net.onMain { paintAll(app) }
            }.start()
        }
    }
}

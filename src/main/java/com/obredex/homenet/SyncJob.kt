/*
 * Runs as a periodic background job that pulls new server events, runs several monitoring checks,
 * checks for new alerts and notifies, and may start a Wi-Fi-only speed test. The companion's
 * schedule turns the job on or off based on the notify setting and Store.configured, and
 * checkAlerts can also be called directly. The job ends through one guarded done call, reached by
 * the alert callback or a 25-second fallback timer. Markers such as events_since, alert_max_id and
 * speed_last persist in Store between runs.
 */
package com.obredex.homenet

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

/**
 * شغل خلف الكواليس: كل ~15 د يجيب تنبيهات السيرفر ويرمي للموبايل
 * اللي بدَّل. توقف تلقائي لو الإشعارات مطفية.
 */
class SyncJob : JobService() {

    /**
     * Returning true tells the system that work continues after this method returns, so the run
     * ends only when done calls jobFinished.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        if (!Store.configured(this) || !Store.getBool(this, "notify", true)) {
            jobFinished(params, false)
            return false
        }
        // مهلة حارسة: تقفل الشغلة بعد 25 ثانية لو الرد ما رجع، ومرة وحدة بس.
        var finished = false
        fun done(retry: Boolean) {
            if (finished) return
            finished = true
            jobFinished(params, retry)
        }
        Handler(Looper.getMainLooper()).postDelayed({ done(false) }, 25000)
        syncEvents()
        try { Monitor.poll(this, 900) } catch (_: Exception) {}
        try { Monitor.maybeWeeklyReport(this) } catch (_: Exception) {}
        try { RouterWatch.check(this) } catch (_: Exception) {}
        Backup.autoFetch(this)
        // The callback's count decides the retry. -1 (unconfigured or failed request) finishes
        // with a retry, while any count of 0 or more finishes without one. The timer never asks
        // for a retry.
        checkAlerts(this) { newCount -> done(newCount < 0) }
        // The speed test runs on its own thread and is not awaited, so the job can finish before
        // the test does.
        maybeSpeedTest()
        guestTimer()
        // كود زوار خلص؟ أبلغك لتبدّله
        guestCheck()
        ConnWatch.check(this)
        return true
    }

    /**
     * Returning false asks the system not to reschedule a run that is stopped early.
     */
    override fun onStopJob(params: JobParameters): Boolean = false

    /** يسحب الأحداث الجديدة من السيرفر ويحفظ أحدث ختم وقت. */
    private fun syncEvents() {
        // An unparsable since value counts as 0 when the newest timestamp is computed.
        val since = Store.get(this, "events_since", "0")
        Net.get(this, "/api/events?since=$since") { r ->
            if (!r.ok) return@get   // ماكو نت / صلاحية → جرّبها بالجدولة الجاية
            val rows = Rows.events(r.json())
            var newest = since.toLongOrNull() ?: 0L
            // With since "100" and rows at ts 90 and 150, "150" is stored. If no row is newer, the
            // same value is written back. Nothing is written while the value stays 0.
            for (ev in rows) if (ev.ts > newest) newest = ev.ts
            if (newest > 0) Store.put(this, "events_since", newest.toString())
        }
    }

    /** يصفّر تايمر المنحة لو كان مضبوط. */
    private fun guestTimer() {
        // A missing or unparsable value reads as 0, so nothing is written in that case.
        val until = Store.get(this, "guest_until", "0").toLongOrNull() ?: 0
        if (until != 0L) { Store.put(this, "guest_until", "0") }
    }

    /** كود زوار انتهى → ينهيه ويضيف تنبيه تبدّله. */
    private fun guestCheck() {
        // expired returns null when no code has run out, and the check stops there.
        val r = Guest.expired(this) ?: return
        Guest.end(this, r.id, "expired")
        Notices.add(this, Notices.IMP, "كود الضيوف خلص",
            "الكود ${Guest.codeText(r.code)} خلص وقته. غيّره من تطبيق Ruijie، أو اعمل كود جديد من دار نت.")
    }

    /** قياس سرعة دوري — يشتغل بس لو مفعّل وعلى واي فاي. */
    private fun maybeSpeedTest() {
        if (!Store.getBool(this, "speed_auto", true)) return
        // واي فاي فقط. غير كذا ما نلمس نت الموبايل (ما نستهلك باقته)
        val now = NetNow.read(this)
        if (!now.onWifi) return
        val last = Store.get(this, "speed_last", "0").toLongOrNull() ?: 0
        if (System.currentTimeMillis() - last < 30 * 60_000L) return   // الجدولة كل 15د، والقياس مرة كل 30د (أمان ضد تكرار)
        // The timestamp is saved before the download starts, so a failed or timed-out test still
        // waits the full 30 minutes before the next try.
        Store.put(this, "speed_last", System.currentTimeMillis().toString())
        Thread {
            try {
                val t0 = System.currentTimeMillis()
                // t0 is taken before the connection opens, so the measured time includes
                // connection setup as well as the 2,097,152-byte download.
                val conn = (URL(Store.server(this) + "/api/speedtest?bytes=2097152")
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 30000
                    setRequestProperty("Authorization", "Bearer " + Store.token(this@SyncJob))
                }
                var total = 0L
                val buf = ByteArray(65536)
                conn.inputStream.use { ins ->
                    while (true) { val n = ins.read(buf); if (n <= 0) break; total += n }
                }
                val ms = System.currentTimeMillis() - t0
                if (ms > 0 && total > 0) {
                    // Converts bytes to megabits per second. For example, 2,097,152 bytes in 2,000
                    // ms give 16.78 megabits over 2 s, about 8.39 Mbps.
                    val mbps = (total * 8.0 / 1_000_000.0) / (ms / 1000.0)
                    Net.call(this@SyncJob, "POST", "/api/speed",
                        "{\"mbps\":$mbps,\"ms\":$ms,\"bytes\":$total,\"src\":\"auto\"}") {}
                }
            } catch (_: Exception) {}
        }.start()
    }

    companion object {
        /** فترة الجدولة بالدقايق. */
        const val EVERY_MINUTES = 15

        private const val JOB_ID = 4201

        /** شغّلها (أو الغِها) حسب إعداد الإشعارات. */
        fun schedule(c: Context) {
            val js = c.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // مفعَّل ومربوط → جدولها، غير كذا ألغِها.
            if (Store.getBool(c, "notify", true) && Store.configured(c)) {
                // A fixed JOB_ID means a later schedule call replaces the existing job rather than
                // adding a second, and cancel targets that same job.
                val job = JobInfo.Builder(JOB_ID, ComponentName(c, SyncJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)   // أي شبكة
                    .setPeriodic(EVERY_MINUTES * 60_000L)
                    .setPersisted(true)                  // تبقى بعد إعادة التشغيل
                    .build()
                js.schedule(job)
            } else {
                js.cancel(JOB_ID)
            }
        }

        /** يرجع جديدها, أو -1 عند الفشل. يحفظ تشخيص الإعداد. */
        fun checkAlerts(c: Context, cb: (Int) -> Unit) {
            if (!Store.configured(c)) { cb(-1); return }
            // alert_max_id is the highest alert id already handled, and AlertLogic.fresh is given
            // it to find the newer ones.
            val lastId = Store.get(c, "alert_max_id", "0").toLongOrNull() ?: 0
            // Times are stored in seconds. check_try_at is written on every attempt but
            // check_ok_at only on success, so comparing them shows whether the last try failed.
            Store.put(c, "check_try_at", (System.currentTimeMillis() / 1000).toString())
            Net.get(c, "/api/alerts?limit=20") { r ->
                if (!r.ok) {
                    // Only the first 120 characters of the error body are kept.
                    Store.put(c, "check_err", r.body.take(120))
                    cb(-1); return@get
                }
                val f = AlertLogic.fresh(r.json().optJSONArray("alerts"), lastId)
                // The marker only moves forward, so a response without newer ids cannot lower it.
                if (f.maxId > lastId) Store.put(c, "alert_max_id", f.maxId.toString())
                Store.put(c, "check_ok_at", (System.currentTimeMillis() / 1000).toString())
                Store.put(c, "check_new", f.lines.size.toString())
                Store.put(c, "check_err", "")
                AlertLogic.message(f.lines)?.let { Notifier.post(c, it) }
                cb(f.lines.size)
            }
        }
    }
}

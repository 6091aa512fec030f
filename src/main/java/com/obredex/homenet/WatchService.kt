/*
 * A foreground service runs a periodic check on a main-looper Handler. Each tick polls Monitor,
 * checks RouterWatch, may send the weekly report and then refreshes the ongoing notification.
 * onStartCommand starts the loop right away. A receiver for screen-on and connectivity changes
 * pulls the next tick forward to four seconds out. Each tick reposts itself, so callbacks are
 * removed before every new post to keep one pending tick. onDestroy unregisters the receiver and
 * cancels the loop.
 */
package com.obredex.homenet

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

/**
 * خدمة في المقدّمة بإشعار ثابت، بتفحص شبكة البيت كل ربع ساعة
 * (Monitor وRouterWatch والتقرير الأسبوعي) وبتحدّث الإشعار.
 */
class WatchService : Service() {
    companion object {
        const val FG_ID = 900
        /**
         * 15 × 60,000 ms = 900,000 ms. work() also passes this interval to Monitor.poll as 900
         * seconds.
         */
        const val INTERVAL_MS = 15 * 60_000L

        fun start(c: Context) {
            try {
                val i = Intent(c, WatchService::class.java)
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i) else c.startService(i)
            } catch (_: Exception) {}
        }

        fun stop(c: Context) {
            try { c.stopService(Intent(c, WatchService::class.java)) } catch (_: Exception) {}
        }

        // معرفة إن البرنامج معفى من تقييد البطارية (لو الفحص فشل نعتبره معفى).
        fun batteryExempt(c: Context): Boolean = try {
            val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(c.packageName)
        } catch (_: Exception) { true }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // Failures in work() are swallowed so that the rescheduling below still runs and the
            // loop survives an error.
            try { work() } catch (_: Exception) {}
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    // لما الشاشة تنوّر أو الاتصال يتغيّر: نلغي الفحص المتجدول ونشغّل فحص بعد ٤ ثواني.
    private val wake = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            handler.removeCallbacks(tick)
            handler.postDelayed(tick, 4_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Fresh.ensure(this)
        startForeground(FG_ID, Notifier.serviceNotification(this))
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
        }
        try { registerReceiver(wake, f) } catch (_: Exception) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without clearing first, repeated start commands would stack extra ticks.
        handler.removeCallbacks(tick)
        handler.post(tick)
        return START_STICKY // لو اتقتلت النظام يصحّيها لوحدها
    }

    private fun work() {
        Monitor.poll(this, INTERVAL_MS / 1000)
        RouterWatch.check(this)
        Monitor.maybeWeeklyReport(this)
        // نحدّث الإشعار الثابت
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(FG_ID, Notifier.serviceNotification(this))
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        try { unregisterReceiver(wake) } catch (_: Exception) {}
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

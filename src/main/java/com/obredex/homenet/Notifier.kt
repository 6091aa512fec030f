/*
 * Builds and posts the app's notifications at three priority levels, plus one ongoing monitoring
 * notification. ensureChannels creates the channels on API 26+, but only those still missing.
 * postLevel drops events older than Fresh.since and makes sure the channels exist. It then picks a
 * channel, colour and icon by level and posts under the given id. post and postLoud are thin
 * wrappers over postLevel. serviceNotification only builds its notification and returns it for the
 * caller to post.
 */
package com.obredex.homenet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

/**
 * إشعارات التطبيق — مفصّلة على تلات مستويات أولوية، كل مستوى بقناة:
 *
 *   CRIT — حرج: نغمة + اهتزاز طويل + إضاءة، وبيقعد لحد ما تقفله.
 *   IMP  — مهم: نغمة + اهتزاز قصير + إضاءة.
 *   NORM — عادي: بلا اهتزاز.
 *
 * وقناة رابعة CH_SERVICE للإشعار الدائم تبع المراقبة.
 */
object Notifier {

    /**
     * Android lets an app set a channel's sound only when the channel is created, so these ids are
     * fixed keys. The critical channel instead gets an id derived from the chosen sound.
     */
    const val CH_CRIT    = "homenet_crit_v1"
    const val CH_IMP     = "homenet_imp_v1"
    const val CH_NORM    = "homenet_norm_v1"
    const val CH_SERVICE = "homenet_service_v1"

    private fun att(): AudioAttributes =
        AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build()

    /** النغمة المختارة. فاضية = نغمة التطبيق. */
    private fun chosenSound(c: Context): Uri {
        // An empty stored value falls back to the bundled raw resource. Any other value is parsed
        // as-is.
        val s = Store.get(c, "alert_sound", "")
        return if (s.isNotEmpty()) Uri.parse(s)
               else Uri.parse("android.resource://${c.packageName}/${R.raw.homenet}")
    }

    /** معرّف قناة الحرج — يتغيّر مع النغمة المختارة، عشان القناة الجديدة
     *  تنعمل بالصوت الجديد. */
    fun critChannelId(c: Context): String {
        // The hex of the stored URI's hashCode is appended, so each distinct chosen sound maps to
        // its own critical channel id. The empty value keeps the plain CH_CRIT.
        val uri = Store.get(c, "alert_sound", "")
        return if (uri.isEmpty()) CH_CRIT
               else "${CH_CRIT}_" + Integer.toHexString(uri.hashCode())
    }

    /**
     * Any level other than 1 or 2, including negative values, goes to the normal channel.
     */
    fun channelFor(c: Context, level: Int): String = when (level) {
        Notices.CRIT -> critChannelId(c); Notices.IMP -> CH_IMP; else -> CH_NORM
    }

    fun ensureChannels(c: Context) {
        // Channels exist only from API 26. Below that, the builders are created without a channel
        // id.
        if (Build.VERSION.SDK_INT < 26) return
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val crit = critChannelId(c)
        // Channels are created only when missing, so an existing channel and any settings the user
        // changed on it are left untouched.
        if (nm.getNotificationChannel(crit) == null) {
            nm.createNotificationChannel(NotificationChannel(crit, "حرج — راوتر وقع",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "لما راوتر من التلاتة يقع أو يرجع. بيقعد لحد ما تقفله."
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 400)
                enableLights(true); lightColor = 0xFFC62828.toInt()
                // If setSound throws, the error is swallowed and the channel is still created with
                // its default sound.
                try { setSound(chosenSound(c), att()) } catch (_: Exception) {}
            })
        }

        // This id never changes, so the sound set here is whatever was chosen when the channel was
        // first created.
        if (nm.getNotificationChannel(CH_IMP) == null) {
            nm.createNotificationChannel(NotificationChannel(CH_IMP, "مهم — أجهزة وتغييرات",
                NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "جهاز جديد دخل الشبكة، أو تغيير في قايمة المسموح لهم"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 200, 120, 200)
                enableLights(true); lightColor = 0xFFEF6C00.toInt()
                try { setSound(chosenSound(c), att()) } catch (_: Exception) {}
            })
        }

        if (nm.getNotificationChannel(CH_NORM) == null) {
            nm.createNotificationChannel(NotificationChannel(CH_NORM, "عادي — معلومات",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "التقارير الأسبوعية وأي معلومة"; enableVibration(false)
            })
        }
        if (nm.getNotificationChannel(CH_SERVICE) == null) {
            // الشريط الدائم — أقل أهمية، بلا اهتزاز وبلا شارة.
            nm.createNotificationChannel(NotificationChannel(CH_SERVICE, "المراقبة شغالة",
                NotificationManager.IMPORTANCE_MIN).apply {
                description = "إشعار صغير ثابت بيخلّي المراقبة شغالة في الخلفية"
                enableVibration(false); setShowBadge(false)
            })
        }
    }

    /**
     * A decode failure yields null, and the large icon is simply skipped.
     */
    private fun largeIcon(c: Context): android.graphics.Bitmap? = try {
        android.graphics.BitmapFactory.decodeResource(c.resources, R.mipmap.ic_launcher)
    } catch (_: Exception) { null }

    private fun openIntent(c: Context, extra: String): PendingIntent {
        val i = Intent(c, MainActivity::class.java)
            .apply { putExtra("open", extra); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) }
        // The request code comes from the extra, so "monitor" and "notices" get separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when one is reused.
        return PendingIntent.getActivity(c, extra.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** الإشعار العادي — أول سطر عنوان، والباقي نص. */
    fun post(c: Context, text: String, id: Int = 1001) {
        // For "A\nB\nC", the title is "A" and the body is "B · C".
        val lines = text.split("\n")
        postLevel(c, Notices.NORM, lines.getOrNull(0) ?: "Cedar Home",
                  lines.drop(1).joinToString(" · "), id)
    }

    /** إشعار بأولوية محددة. level: 0=عادي، 1=مهم، 2=حرج.
     *  at: وقت الحدث بالثواني — لو أقدم من Fresh.since() ما ينطلق إطلاقاً. */
    fun postLevel(c: Context, level: Int, title: String, body: String, id: Int = 1001,
                  at: Long = System.currentTimeMillis() / 1000) {
        // at is in seconds, like Fresh.since. An older event returns before any channel or
        // notification work. The default of now always passes unless since lies in the future.
        if (at < Fresh.since(c)) return   // قديم → تجاهل
        ensureChannels(c)
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The critical and important colours match the light colours of their channels.
        val color = when (level) { Notices.CRIT -> 0xFFC62828.toInt(); Notices.IMP -> 0xFFEF6C00.toInt(); else -> 0xFF1565C0.toInt() }
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(c, channelFor(c, level))
                else @Suppress("DEPRECATION") Notification.Builder(c)
        // The shown time is the moment of posting, not the event time at.
        b.setContentTitle(title).setContentText(body)
            .setSmallIcon(when (level) {
                Notices.CRIT -> android.R.drawable.stat_sys_warning
                else -> android.R.drawable.stat_notify_sync
            })
            .setColor(color).setColorized(level == Notices.CRIT)
            .setContentIntent(openIntent(c, if (level == Notices.CRIT) "monitor" else "notices"))
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setWhen(System.currentTimeMillis()).setShowWhen(true)
        largeIcon(c)?.let { b.setLargeIcon(it) }
        // Critical notifications are ongoing and not auto-cancelled, so they stay until cleared
        // through the action below.
        if (level == Notices.CRIT) {
            // دائم لحد ما المستخدم يسكّره.
            b.setAutoCancel(false).setOngoing(true)
            // زر "تمام" على الإشعار نفسه — بيبعت إذاعة للريسيفر مع رقم الإشعار.
            val clear = Intent(c, NoticeClearReceiver::class.java).putExtra("id", id)
            // Using id as the request code gives each critical notification its own broadcast
            // carrying its id. Reposting the same id updates that PendingIntent.
            val pi = PendingIntent.getBroadcast(c, id, clear,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            b.addAction(Notification.Action.Builder(null, "تمام", pi).build())
        } else b.setAutoCancel(true)
        // Posting with an id that is already shown replaces that notification. Failures from
        // notify are swallowed.
        try { nm.notify(id, b.build()) } catch (_: Exception) {}
    }

    /** الإشعار الدائم الصغير — بوصف نتيجة المراقبة الحالية. */
    fun serviceNotification(c: Context): Notification {
        // Channels are ensured here too, because this can be called before anything has been
        // posted.
        ensureChannels(c)
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(c, CH_SERVICE)
                else @Suppress("DEPRECATION") Notification.Builder(c)
        // Any exception from RouterWatch.summary falls back to a fixed "monitoring running" text.
        val summary = try { RouterWatch.summary(c) } catch (_: Exception) { "المراقبة شغالة" }
        return b.setContentTitle("شبكة البيت — المراقبة شغالة")
            .setContentText(summary)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentIntent(openIntent(c, "monitor"))
            .setOngoing(true).setShowWhen(false).build()
    }

    /** إشعار حرج يقعد لحد ما المستخدم يسكّره بنفسه. */
    fun postLoud(c: Context, title: String, body: String, id: Int = 1100) =
        postLevel(c, Notices.CRIT, title, body, id)
}

/*
 * Shows a router status alert either as an in-app dialog or as a window drawn above other apps,
 * and both are built from the same card made by cardView. The back flag picks the colors, icon and
 * label for the whole card. The overlay path needs the draw-over-apps permission, which canDraw
 * checks and openSettings requests. It keeps the current window in the private wm/root pair, which
 * show and hide change only inside main-looper posts, so adds and removes run in posting order on
 * the UI thread. The dialog path keeps one Dialog in dialog and dismisses any earlier one first.
 */
package com.obredex.homenet

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * تنبيه الراوتر:
 *  - تنبيه داخل التطبيق (Dialog)
 *  - أو فوق كل التطبيقات عبر نافذة TYPE_APPLICATION_OVERLAY
 *    (يحتاج إذن الرسم فوق التطبيقات، ويختفي تلقائياً بعد 20ث)
 */
object RouterOverlay {

    /** هل يُسمح بالرسم فوق التطبيقات؟ (يحتاج إذن «تراكب» المنفرد) */
    fun canDraw(c: Context): Boolean = Settings.canDrawOverlays(c)

    /**
     * Opens the overlay permission screen for this package. If that intent throws, it falls back
     * to the general overlay settings list, and if that also throws it does nothing. NEW_TASK is
     * set because c may be an application or service context rather than an Activity.
     */
    fun openSettings(c: Context) {
        try {
            c.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + c.packageName)
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            try {
                c.startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {}
        }
    }

    /** يبني بطاقة التنبيه — مشتركة بين تنبيه التطبيق والتنبيه العائم.
     *  لوح داكن بحدّ أبيض شفاف، وأيقونة في دائرة بلون الحالة.
     *  الإجراء الرئيسي: «افتح مراقبة الشبكة».
     *  onPrimary: الإجراء الرئيسي. onDismiss: تم، قفل التنبيه. */
    fun cardView(c: Context, title: String, at: String, since: String, back: Boolean,
                 onPrimary: (() -> Unit)? = null, onDismiss: (() -> Unit)? = null): View {
        // accent fills the primary button and, at reduced alpha, the icon circle; accentText is
        // the lighter tone used for text on the dark card.
        val accent = if (back) 0xFF2E7D32.toInt() else 0xFFC62828.toInt()   // أخضر / أحمر
        val accentText = if (back) 0xFF66BB6A.toInt() else 0xFFFF6B6B.toInt()
        fun dpI(f: Float) = Ui.dp(c, f)

        fun card(): LinearLayout = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Dark rounded panel; it gets a translucent 1dp border because box adds a stroke only
            // when the stroke color is nonzero.
            background = box(0xFF1C2634.toInt(), 24f, c, 0x33FFFFFF)
            elevation = Ui.dp(c, 12f).toFloat()
            val pad = dpI(22f); setPadding(pad, pad, pad, pad)

            // الأيقونة في دائرة ملوّنة هادئة
            val circle = TextView(c).apply {
                text = if (back) "✓" else "⚠"
                setTextColor(accentText); textSize = 30f; gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    // Keeps the accent's RGB and replaces its alpha with 0x33, so 0xFF2E7D32
                    // becomes 0x332E7D32, a faint tint behind the icon.
                    shape = GradientDrawable.OVAL; setColor((accent and 0x00FFFFFF) or 0x33000000)
                }
            }
            val cs = dpI(64f)
            addView(circle, LinearLayout.LayoutParams(cs, cs))

            // label + العنوان + الوقت + CTA + ثانوي
            val lvl = TextView(c).apply {
                text = if (back) "رجع" else "حرج"; setTextColor(accentText); textSize = 14f
                letterSpacing = 0.10f; setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            // The full-width rows below let their centered text center across the whole card.
            addView(lvl, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dpI(14f) })

            val t = TextView(c).apply {
                text = title; setTextColor(Color.WHITE); textSize = 25f; gravity = Gravity.CENTER
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            addView(t, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dpI(6f) })

            val line = TextView(c).apply {
                text = at; setTextColor(0xFFD7DEE8.toInt()); textSize = 15f; gravity = Gravity.CENTER
            }
            addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dpI(12f) })

            val big = TextView(c).apply {
                text = since; setTextColor(accentText); textSize = 21f; gravity = Gravity.CENTER
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            addView(big, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dpI(8f) })

            // CTA الوحيد — بلون الحالة ونص أبيض عريض
            val primary = TextView(c).apply {
                text = "افتح مراقبة الشبكة"; setTextColor(Color.WHITE); textSize = 17f
                gravity = Gravity.CENTER; setTypeface(typeface, android.graphics.Typeface.BOLD)
                background = box(accent, 14f, c, 0)
                val pp = dpI(17f); setPadding(pp, pp, pp, pp); isClickable = true
                // With a null callback the button stays tappable but does nothing; the caller
                // decides what closing means, either dismissing the dialog or hiding the overlay.
                setOnClickListener { onPrimary?.invoke() }
            }
            addView(primary, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dpI(22f) })

            val dismiss = TextView(c).apply {
                text = "تمام، قفل التنبيه"; setTextColor(0xFF9AA7B8.toInt()); textSize = 14f
                gravity = Gravity.CENTER
                val pp = dpI(12f); setPadding(pp, pp, pp, pp); isClickable = true
                setOnClickListener { onDismiss?.invoke() }
            }
            addView(dismiss, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dpI(6f) })
        }

        return card()
    }

    /** تنبيه داخل التطبيق — بطاقة مركزية وخلفية داكنة. */
    private var dialog: Dialog? = null
    fun showDialog(activity: Activity, title: String, at: String, since: String, back: Boolean = false) {
        try {
            // Only one in-app alert exists at a time, so any previous one is dismissed before the
            // new one is built.
            dialog?.dismiss()
            val d = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
            d.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The full-screen backdrop dims the activity behind the centered card.
            val wrap = android.widget.FrameLayout(activity).apply {
                setBackgroundColor(0xB3000000.toInt())
            }
            val holder = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                val m = Ui.dp(activity, 16f); setPadding(m, 0, m, 0)
            }
            // The dialog is dismissed first, then a MonitorScreen is pushed onto
            // MainActivity.current if there is one; a failed push is swallowed, so the dialog
            // still closes.
            val card = cardView(activity, title, at, since, back, onPrimary = {
                d.dismiss()
                try { val a = MainActivity.current
                    a?.push(MonitorScreen(a)) } catch (_: Exception) {}
            }, onDismiss = { d.dismiss() })
            holder.addView(card)
            wrap.addView(holder, android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER })
            d.setContentView(wrap)
            // The back key, a tap outside, and a tap on the dim backdrop all close the dialog.
            d.setCancelable(true)
            d.setCanceledOnTouchOutside(true)
            wrap.setOnClickListener { d.dismiss() }
            d.show()
            // This is set only after show succeeds. If any step above throws, the exception is
            // swallowed and dialog keeps its earlier, already dismissed reference.
            dialog = d
        } catch (_: Exception) {}
    }
    /**
     * The reference is cleared even when dismiss throws.
     */
    fun dismissDialog() { try { dialog?.dismiss() } catch (_: Exception) {} ; dialog = null }

    /** يُظهر النافذة فوق كل التطبيقات. يعيد true إذا عُرضت فعلاً. */
    fun show(c: Context, title: String, at: String, since: String, back: Boolean = false): Boolean {
        // Without the permission it returns false at once and posts nothing.
        if (!canDraw(c)) return false
        // The application context is used so the overlay window and its card hold no Activity.
        val app = c.applicationContext
        // All window work runs on the main looper. A true result means only that the permission
        // was present and the work was posted; exceptions inside the post are swallowed.
        Handler(Looper.getMainLooper()).post {
            try {
                // إزالة النافذة السابقة فوراً (لا عبر hide() المؤجلة التي ستزيل النافذة الجديدة)
                try { val v = root; val m = wm; if (v != null && m != null) m.removeView(v) } catch (_: Exception) {}
                root = null; wm = null
                val card = cardView(app, title, at, since, back,
                    onPrimary = {
                        hide()
                        // The overlay shows over other apps, so the app is brought to the front
                        // on its monitor screen, as a notification's tap opens it.
                        try { app.startActivity(Intent(app, MainActivity::class.java).putExtra("open", "monitor")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)) } catch (_: Exception) {}
                    },
                    onDismiss = { hide() })
                val holder = LinearLayout(app).apply {
                    val m = Ui.dp(app, 12f); setPadding(m, 0, m, 0)
                }
                holder.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                val manager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // TYPE_APPLICATION_OVERLAY is used from Android O on; older versions get
                // TYPE_PHONE.
                val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_PHONE
                // FLAG_NOT_FOCUSABLE sends key input to the app behind and lets touches outside
                // the card pass through. FLAG_KEEP_SCREEN_ON keeps the display awake while the
                // window is shown.
                val lp = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.TRANSLUCENT
                ).apply { gravity = Gravity.CENTER }
                manager.addView(holder, lp)
                // These are recorded only after addView succeeds, so hide never removes a view
                // that was not added.
                wm = manager; root = holder
                // يختفي تلقائياً بعد 20 ثانية، لو لسه هي النافذة المعروضة
                Handler(Looper.getMainLooper()).postDelayed({ if (root === holder) hide() }, 20_000L)
            } catch (_: Exception) {}
        }
        return true
    }

    /**
     * The current overlay's manager and root view. Both are non-null only while an overlay is
     * showing, and they are written only on the main looper.
     */
    private var wm: WindowManager? = null
    private var root: View? = null

    /**
     * Returns a dp-scaled rounded rectangle; a stroke value of 0 means no border.
     */
    private fun box(color: Int, radius: Float, c: Context, stroke: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadius = Ui.dp(c, radius).toFloat(); setColor(color)
            if (stroke != 0) setStroke(Ui.dp(c, 1f), stroke)
        }

    /**
     * Posted so it runs after any pending show. It removes whatever window is current when it runs
     * and does nothing if there is none.
     */
    fun hide() {
        Handler(Looper.getMainLooper()).post {
            try { if (root != null && wm != null) wm?.removeView(root) } catch (_: Exception) {}
            root = null; wm = null
        }
    }
}

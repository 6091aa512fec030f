/*
 * Builds dark rounded notice cards with a level badge, level name, time, title and optional body,
 * and overlays them at the top of MainActivity.current's content. show keeps at most one card
 * attached: it removes the tracked card, adds the new one, records it in current and schedules
 * auto-dismiss for every level except 2. remove detaches whatever current holds, on the UI thread.
 * cardView returns an unattached card for callers to place themselves. Tapping any card opens
 * NoticesScreen.
 */
package com.obredex.homenet

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * In-app notice cards shown at the top of the current screen; tapping a card
 * opens the notices screen.
 */
object NoticeBox {

    // keep a reference so a newer card supersedes an older one
    private var current: View? = null

    /** Text/glyph color for a notice level. */
    private fun accentText(level: Int): Int = when (level) {
        // Levels 1 and 2 get their own ARGB text colors; every other level, including 0 and
        // unknown values, falls to the last one.
        Notices.IMP -> 0xFFFFA726.toInt()
        Notices.CRIT -> 0xFFFF6B6B.toInt()
        else -> 0xFF64B5F6.toInt()
    }

    /** Builds a notice card view without showing it. */
    fun cardView(act: MainActivity, level: Int, title: String, body: String): View {
        // accent feeds the badge fill, and txtColor colors the glyph and the level name.
        val accent = Notices.levelColor(level)
        val txtColor = accentText(level)
        return buildCard(act, level, title, body, accent, txtColor)
    }

    /** Show a styled in-app card for [level]/[title]/[body] on the current activity's UI thread. */
    fun show(level: Int, title: String, body: String) {
        // With no current activity the notice is dropped, not queued.
        val act = MainActivity.current ?: return
        act.runOnUiThread {
            try {
                // This already runs on the UI thread, so remove()'s runOnUiThread runs at once and
                // clears current before the new card is stored.
                remove()

                val accent = Notices.levelColor(level)
                val txtColor = accentText(level)

                val card = buildCard(act, level, title, body, accent, txtColor)

                val flp = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                flp.gravity = Gravity.TOP
                flp.setMargins(Ui.dp(act, 12f), Ui.dp(act, 64f), Ui.dp(act, 12f), 0)
                // remove() casts the card's parent to FrameLayout, so content must be one for
                // dismissal to detach the card.
                act.content.addView(card, flp)
                current = card

                // level 2 stays until removed; other levels auto-dismiss
                if (level != Notices.CRIT) {
                    // Level 1 stays 5 s and other levels 3 s. The timer calls remove() only while
                    // this card is still current, so a newer card is left in place.
                    Handler(Looper.getMainLooper()).postDelayed({ if (current === card) remove() }, if (level == Notices.IMP) 5000L else 3000L)
                }
            } catch (e: Exception) { /* ignore */ }
        }
    }

    /** Build the styled card view for a level/title/body. */
    private fun buildCard(
        act: MainActivity,
        level: Int,
        title: String,
        body: String,
        accent: Int,
        txtColor: Int
    ): View {
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            elevation = Ui.dp(act, 10f).toFloat()
            background = rounded(0xFF1C2634.toInt(), 16f, act)
            val p = Ui.dp(act, 16f)
            setPadding(p, p, p, p)
        }
        // icon badge (colored circle with a glyph) so the importance is
        // obvious at a glance without reading the text
        val badge = TextView(act).apply {
            text = when (level) { Notices.IMP -> "●"; Notices.CRIT -> "⚠"; else -> "ℹ" }
            setTextColor(txtColor)
            textSize = 19f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // Keeps the accent's RGB and forces alpha to 0x33, e.g. 0xFF112233 becomes
                // 0x33112233, a faint tint behind the glyph.
                setColor((accent and 0x00FFFFFF) or 0x33000000)
            }
        }
        val badgeSize = Ui.dp(act, 44f)
        card.addView(badge, LinearLayout.LayoutParams(badgeSize, badgeSize))
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        // Zero width with weight 1 lets the text column take all the width left after the badge.
        card.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = Ui.dp(act, 12f)
        })
        // header row: level name + time
        val header = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(TextView(act).apply {
            text = Notices.levelName(level)
            setTextColor(txtColor)
            textSize = 12f
            letterSpacing = 0.1f
            setTypeface(typeface, Typeface.BOLD)
        })
        header.addView(TextView(act).apply {
            // Monitor.fmt gets the current time in epoch seconds, so the card shows when it was
            // built.
            text = Monitor.fmt(System.currentTimeMillis() / 1000)
            setTextColor(0xFF9AA7B8.toInt())
            textSize = 11f
            gravity = Gravity.END
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            gravity = Gravity.END
        })
        col.addView(header)
        col.addView(TextView(act).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = 16f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = Ui.dp(act, 4f) })
        // An empty body leaves only the header and title.
        if (body.isNotEmpty()) {
            col.addView(TextView(act).apply {
                text = body
                setTextColor(0xFFD7DEE8.toInt())
                textSize = 13f
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(act, 4f) })
        }
        // remove() clears the card tracked in current, so for a card from cardView a tap dismisses
        // whichever card show last attached.
        card.setOnClickListener {
            act.push(NoticesScreen(act))
            remove()
        }
        card.isClickable = true
        return card
    }

    private fun rounded(color: Int, radius: Float, c: android.content.Context): GradientDrawable {
        val g = GradientDrawable()
        g.shape = GradientDrawable.RECTANGLE
        g.cornerRadius = Ui.dp(c, radius).toFloat()
        g.setColor(color)
        // Draws a 1 dp white border at 0x33 alpha; the radius arrives in dp and is converted
        // above.
        g.setStroke(Ui.dp(c, 1f), 0x33FFFFFF)
        return g
    }

    fun remove() {
        val act = MainActivity.current ?: return
        act.runOnUiThread {
            try {
                val v = current
                // A null parent means the card was already detached, e.g. by a tap before the
                // timer fired.
                if (v != null && v.parent != null) {
                    (v.parent as FrameLayout).removeView(v)
                }
            } catch (e: Exception) { /* ignore */ }
            // Cleared even if removal threw, so a later show never tries to detach this card
            // again.
            current = null
        }
    }
}

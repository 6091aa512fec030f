/*
 * Builds the app's native Android views in code, with no XML, from one set of size, spacing and
 * colour tokens. Every builder takes a Context, converts dp values through dp(), and returns a
 * ready view for the caller to add. Most text goes through txt(), and most surfaces go through
 * round(), so changing either one restyles nearly every widget. Action ties a button to a feedback
 * line. action() wires it so clicks are ignored while an operation runs, until busy() is followed
 * by ok(), fail() or note().
 */
package com.obredex.homenet

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** Native Android UI helpers (no Compose), Arabic RTL, Material3-esque tokens. */
object Ui {
    // Type and layout tokens (sp / dp).
    const val T_CAP = 13f
    /**
     * T_TITLE and T_H2 both equal 18, the size at which txt() switches bold text from the medium
     * face to the true bold face.
     */
    const val T_SMALL = 14f
    const val T_BODY = 15f
    const val T_TITLE = 18f
    const val T_H2 = 18f
    const val T_H1 = 22f
    const val CARD_RADIUS_DP = 16f
    const val CARD_PAD_DP = 16f

    // Spacing scale in 4-dp steps.
    fun s1(c: Context) = dp(c, 4f)
    fun s2(c: Context) = dp(c, 8f)
    fun s3(c: Context) = dp(c, 12f)
    fun s4(c: Context) = dp(c, 16f)
    fun s5(c: Context) = dp(c, 20f)
    fun s6(c: Context) = dp(c, 24f)
    const val CARD_GAP_DP = 12f
    const val BTN_HEIGHT_DP = 52f
    const val BTN_RADIUS_DP = 12f

    // Light palette.
    val BG          = 0xFFF4F6F7.toInt()   // soft grey-white page background
    val CARD        = 0xFFFFFFFF.toInt()   // pure white surfaces
    val PRIMARY     = 0xFF0F766E.toInt()   // teal accent
    val PRIMARY_DARK= 0xFF0B3D3A.toInt()
    val TEXT        = 0xFF0F172A.toInt()   // near-black headings
    val MUTED       = 0xFF64748B.toInt()   // slate secondary text
    val GREEN       = 0xFF0E7C5A.toInt()   // on / good
    val RED         = 0xFFB42318.toInt()   // off / error
    val AMBER       = 0xFFB54708.toInt()   // off-schedule / warn
    val LINE        = 0xFFE4E8EC.toInt()   // subtle hairline border
    val SOFT        = 0xFFEFF6F5.toInt()   // quiet tint (secondary fill)
    val SOFT_LINE   = 0xFFD3E3E1.toInt()   // light border — soft buttons

    /**
     * Each typeface is created on first use and then reused by every txt() call, instead of being
     * rebuilt per TextView.
     */
    private val TF_REG: Typeface by lazy { Typeface.create("sans-serif", Typeface.NORMAL) }
    private val TF_MED: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }
    private val TF_BOLD: Typeface by lazy { Typeface.create("sans-serif", Typeface.BOLD) }

    /**
     * Multiplies by the screen density and truncates toward zero, e.g. 5 dp at density 2.625 gives
     * 13.125, which becomes 13 px.
     */
    fun dp(c: Context, v: Float): Int = (v * c.resources.displayMetrics.density).toInt()

    /** Build a rounded rect, with a 1-dp border in [stroke] colour unless it is 0. */
    fun round(c: Context, color: Int, radiusDp: Float, stroke: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(c, radiusDp).toFloat()
            // A stroke value of 0 means no border, so a fully transparent border colour cannot be
            // requested through this parameter.
            if (stroke != 0) setStroke(dp(c, 1f), stroke)
        }

    /**
     * Sizes below 13 are raised to 13, e.g. 10 becomes 13. A bold request picks TF_BOLD from 18 up
     * and TF_MED below it, so a bold 14 section title renders medium and a bold 18 title renders
     * bold.
     */
    fun txt(c: Context, s: String, size: Float, color: Int = TEXT, bold: Boolean = false): TextView =
        TextView(c).apply {
            text = s
            textSize = if (size < 13f) 13f else size
            setTextColor(color)
            // Real type weights per role instead of bold-or-not.
            typeface = if (bold) (if (size >= 18f) TF_BOLD else TF_MED) else TF_REG
            // Line-height tuning — Arabic tashkeel needs the room, small text needs a bit more.
            setLineSpacing(0f, when {
                size <= 15f -> 1.25f
                size >= 18f -> 1.14f
                else -> 1.18f
            })
            includeFontPadding = false
        }

    /** A rounded "card" surface - used to group content in a section. */
    fun card(c: Context, pad: Float = CARD_PAD_DP): LinearLayout =
        LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            // White fill with the LINE hairline border, so cards stay distinct from the grey page.
            background = round(c, CARD, CARD_RADIUS_DP, LINE)
            val p = dp(c, pad)
            setPadding(p, p, p, p)
        }

    /** Standard vertical-rhythm spacer between cards. */
    fun gap(c: Context): LinearLayout = spaced(c, View(c), CARD_GAP_DP)

    /** One self-contained screen block: a card holding a bold [title] and a
     *  quiet [desc] below it. */
    fun block(c: Context, title: String, desc: String): LinearLayout =
        card(c).apply {
            addView(txt(c, title, T_TITLE, TEXT, bold = true))
            // An empty desc adds nothing, so the card holds only the title with no trailing gap.
            if (desc.isNotEmpty()) addView(spaced(c, txt(c, desc, T_SMALL, MUTED), 4f))
        }

    /** A status word with a leading coloured dot — one color the whole way. */
    fun status(c: Context, color: Int, word: String): LinearLayout = row(c).apply {
        // The row is freshly built, so child 0 is always the dot, and dot() already gave it
        // LinearLayout.LayoutParams, so the cast holds. The margin uses the end side, so the gap
        // follows the layout direction.
        addView(dot(c, color, 10f)); (getChildAt(0).layoutParams as LinearLayout.LayoutParams)
            .marginEnd = dp(c, 8f)
        addView(txt(c, word, T_SMALL, color, bold = true))
    }

    /** A number + its unit: value big, unit small and muted beside it. */
    fun figure(c: Context, value: String, unit: String, color: Int = TEXT, size: Float = 18f): LinearLayout =
        LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            // Bottom gravity lines the small unit up with the foot of the larger value rather than
            // centring it.
            gravity = Gravity.BOTTOM
            addView(txt(c, value, size, color, bold = true).apply { includeFontPadding = false })
            if (unit.isNotEmpty()) {
                // marginStart keeps the 5 dp gap on the value's side under RTL.
                addView(txt(c, unit, T_SMALL, MUTED).apply { includeFontPadding = false },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(c, 5f) })
            }
        }

    /** Small pill chip (status tag). */
    fun pill(c: Context, text: String, fg: Int, bg: Int): TextView =
        txt(c, text, 13f, fg, bold = true).apply {
            gravity = Gravity.CENTER
            // A 999 dp radius is far larger than half the chip height, so the ends draw as full
            // semicircles.
            background = round(c, bg, 999f, 0)
            setPadding(dp(c, 9f), dp(c, 4f), dp(c, 9f), dp(c, 4f))
            includeFontPadding = false
        }

    /** Empty-state card: icon-less but clean — title + subtitle. */
    fun empty(c: Context, title: String, sub: String): LinearLayout =
        card(c, 18f).apply {
            addView(txt(c, title, 15f, TEXT, bold = true).apply { gravity = Gravity.CENTER })
            // Like block(), the subtitle and its 6 dp gap are skipped when sub is empty.
            if (sub.isNotEmpty()) addView(spaced(c, txt(c, sub, 14f, MUTED).apply { gravity = Gravity.CENTER }, 6f))
        }

    /** Spacing wrapper: a single child with top padding. */
    fun spaced(c: Context, v: View, top: Float = 10f): LinearLayout =
        LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(c, top), 0, 0)
            // Detach the child from whatever parent it may already be in;
            // adding an already-attached view would throw.
            try { (v.parent as? ViewGroup)?.removeView(v) } catch (_: Throwable) {}
            // Only the top padding set above separates v from what sits before it, because the
            // wrapper holds no other children.
            addView(v)
        }

    /** One button that owns its whole action lifecycle.
     *  The action runs on [onClick]; while it does, the button greys out, disables,
     *  and a [line] slot under it shows `busy` (greyed) → then `ok` (green) or
     *  `fail: <reason>` (red). Re-enables itself when settled. */
    class Action(val button: TextView, val line: TextView) {
        /**
         * Only busy() and settle() change this flag. The click listener built in action() reads it
         * to drop taps while an operation is in flight.
         */
        var isRunning = false
            private set

        fun busy(text: String = "بينفّذ…") {
            isRunning = true
            // The alpha of 0.55 is the greyed-out look. settle() restores it to 1.
            button.isEnabled = false; button.alpha = 0.55f
            line.visibility = View.VISIBLE; line.setTextColor(MUTED); line.text = text
        }
        fun ok(text: String = "نجح") = settle(GREEN, text)
        /**
         * The prefix is added only when the reason does not already start with it, so passing an
         * already prefixed message does not double it.
         */
        fun fail(reason: String) =
            settle(RED, if (reason.startsWith("فشل")) reason else "فشل: $reason")
        /** A normal (not error) outcome, keeps the button usable immediately. */
        fun note(text: String) = settle(MUTED, text)

        /**
         * ok(), fail() and note() differ only in colour and text. All of them clear isRunning and
         * re-enable the button, so the next tap runs the action again.
         */
        private fun settle(color: Int, text: String) {
            isRunning = false
            button.isEnabled = true; button.alpha = 1f
            line.visibility = View.VISIBLE; line.setTextColor(color); line.text = text
        }
    }

    /** Wire an externally-owned button + feedback line as an [Action]. */
    fun adopt(button: TextView, line: TextView): Action = Action(button, line)

    /** Build a full-width action: button + feedback line. [onClick] receives the
     *  [Action] so the operation can report progress and settle the outcome. */
    fun action(c: Context, label: String, primary: Boolean = true,
               onClick: (Action) -> Unit): LinearLayout {
        // The column stacks the button above its feedback line.
        val column = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        // Primary is a filled button; secondary uses the quiet stroked style.
        val button = if (primary) btn(c, label, PRIMARY, CARD) {}
                     else soft(c, label) {}
        // Starts as GONE, so the line takes no space until busy(), ok(), fail() or note() makes it
        // visible.
        val line = txt(c, "", 14f, MUTED, bold = true).apply { visibility = View.GONE }
        // Setting the listener here replaces btn()'s listener. Taps while isRunning is true are
        // ignored, as is any tap on the disabled button during busy().
        val action = Action(button, line).also { a ->
            button.setOnClickListener { if (!a.isRunning) onClick(a) }
        }
        // The button spans the full width, and its height follows minHeight.
        column.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The feedback line stays hidden until the action reports via busy()/ok()/fail()/note().
        column.addView(spaced(c, line, 6f))
        return column
    }

    /** Placeholder card shown while a feature's data loads. */
    fun loading(c: Context, text: String = "بيحمّل…"): LinearLayout =
        card(c, 18f).apply {
            addView(txt(c, text, 15f, MUTED, bold = true).apply { gravity = Gravity.CENTER })
        }

    /** A red error card with a reason — the shared failure state for fetches. */
    fun errorCard(c: Context, text: String): LinearLayout =
        card(c, 18f).apply {
            addView(txt(c, text, 15f, RED, bold = true).apply { gravity = Gravity.CENTER })
        }

    /** Filled action button. */
    fun btn(c: Context, label: String, bg: Int, fg: Int, onClick: () -> Unit): TextView =
        txt(c, label, 15f, fg, bold = true).apply {
            gravity = Gravity.CENTER
            background = round(c, bg, BTN_RADIUS_DP, 0)   // solid fill, no stroke
            // Only horizontal padding is set. The 52 dp minHeight together with centre gravity
            // gives the vertical size.
            setPadding(dp(c, 16f), 0, dp(c, 16f), 0)
            minHeight = dp(c, BTN_HEIGHT_DP)
            isClickable = true
            setOnClickListener { onClick() }
        }

    /** Quiet button: white fill, a thin [SOFT_LINE] stroke and primary-coloured text. */
    fun soft(c: Context, label: String, onClick: () -> Unit): TextView =
        btn(c, label, CARD, PRIMARY, onClick).apply {
            // This overrides the solid background btn() just set, adding the SOFT_LINE stroke
            // while keeping btn()'s text, padding and click handling.
            background = round(c, CARD, BTN_RADIUS_DP, SOFT_LINE)
        }

    /** Outlined button: white fill with a primary-coloured stroke and text. */
    fun secondary(c: Context, label: String, onClick: () -> Unit): TextView =
        btn(c, label, CARD, PRIMARY, onClick).apply {
            // This is the same override as soft(), but the stroke is PRIMARY, so the outline
            // matches the text colour.
            background = round(c, CARD, BTN_RADIUS_DP, PRIMARY)
        }

    /** Horizontal container, vertically centered — the row primitive used all over. */
    fun row(c: Context): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /** Set a child's layout weight inside a LinearLayout. */
    fun weight(v: View, w: Float) {
        // Existing LinearLayout params keep their width and only gain the weight. Otherwise new
        // params with 0 width and wrapped height are set, so the weight alone decides the share of
        // the row.
        val lp = v.layoutParams
        if (lp is LinearLayout.LayoutParams) lp.weight = w
        else v.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w)
    }

    /** Thin hairline row separator. */
    fun divider(c: Context): View = View(c).apply {
        setBackgroundColor(LINE)
        // Full parent width and 1 dp tall, which assumes a LinearLayout parent.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 1f))
    }

    /** Solid filled circle drawable. */
    fun circle(color: Int): GradientDrawable =
        GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }

    /** Small filled circle, `dp(size) × dp(size)`. */
    fun dot(c: Context, color: Int, size: Float = 9f): View = View(c).apply {
        // Width and height are the same converted value, so the oval drawable renders as a circle.
        val sz = dp(c, size); layoutParams = LinearLayout.LayoutParams(sz, sz)
        background = circle(color)
    }

    /** Notice shown as a banner in the current [MainActivity] (see [MainActivity.showBanner]),
     *  falling back to a plain Toast. */
    fun toast(c: Context, s: String) {
        try {
            val activity = MainActivity.current
            // Returns only when there is a current activity and showBanner() reports true.
            // Otherwise, including when anything here throws, execution falls through to the Toast
            // below.
            if (activity != null && activity.showBanner(s)) return
        } catch (_: Exception) {}
        // The Toast is built on the Context that was passed in.
        Toast.makeText(c, s, Toast.LENGTH_SHORT).show()
    }

    /** Root container style for each tab. */
    fun screenBg(c: Context): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(BG)
        // Children built with default settings inherit this direction, so their start and end
        // margins and horizontal rows resolve right-to-left under each tab.
        layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    /** Section header text used above groups of cards. */
    fun sectionTitle(c: Context, s: String): TextView =
        txt(c, s, 14f, MUTED, bold = true).apply { setPadding(dp(c, 4f), dp(c, 20f), dp(c, 4f), dp(c, 8f)) }

    /** Card opener used by sections that hold action-rows: a bold header + quiet
     *  sub-line, so every card reads as "what this is" + "what you can do". */
    fun cardHead(c: Context, title: String, sub: String = ""): LinearLayout =
        LinearLayout(c).apply {
            // Shows the same title and subtitle as block(), but as a bare column with no card
            // background, so it can sit at the top of a card the caller already built.
            orientation = LinearLayout.VERTICAL
            addView(txt(c, title, T_TITLE, TEXT, bold = true))
            if (sub.isNotEmpty()) addView(spaced(c, txt(c, sub, T_SMALL, MUTED), top = 4f))
        }


}

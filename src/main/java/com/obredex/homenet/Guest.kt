/*
 * Keeps a newest-first history of guest codes as one JSON array string stored under KEY. Each
 * change reads the whole list with all, maps it to a changed copy and writes it back with save,
 * which keeps only the first KEEP entries. start ends every live record before putting the new one
 * at the front, so current finds the newest live record. The text helpers turn a record's fields
 * into display strings.
 */
package com.obredex.homenet

import android.content.Context
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks the guest codes handed out, each with its own eight-digit code.
 */
object Guest {

    private const val KEY = "guest_codes"
    /**
     * save drops everything past the first 40 entries, and since start puts new records first, the
     * oldest records are the ones lost.
     */
    private const val KEEP = 40
    private val rnd = SecureRandom()

    fun now(): Long = System.currentTimeMillis() / 1000

    /** Eight digits, never starting with zero. */
    fun newCode(): String {
        val sb = StringBuilder(8)
        // The first digit comes from 1 to 9 and the other seven from 0 to 9, giving 9 × 10^7
        // possible codes.
        sb.append(1 + rnd.nextInt(9))
        repeat(7) { sb.append(rnd.nextInt(10)) }
        return sb.toString()
    }

    data class Rec(
        val id: Long,
        val code: String,        // wiped once ended
        val ssid: String,
        val madeAt: Long,        // epoch seconds
        val until: Long,         // epoch seconds, 0 = no limit
        val mac: String,
        val applied: String,     // done | failed | manual | pending
        val note: String,
        val endedAt: Long,       // 0 while it is still live
        val endReason: String,
    ) {
        val live: Boolean get() = endedAt == 0L
    }

    private fun from(o: JSONObject) = Rec(
        id = o.optLong("id"),
        code = o.optString("code"),
        ssid = o.optString("ssid"),
        madeAt = o.optLong("made"),
        until = o.optLong("until"),
        mac = o.optString("mac"),
        applied = o.optString("applied", "pending"),
        note = o.optString("note"),
        endedAt = o.optLong("ended"),
        endReason = o.optString("reason"),
    )

    private fun to(r: Rec) = JSONObject()
        .put("id", r.id).put("code", r.code).put("ssid", r.ssid)
        .put("made", r.madeAt).put("until", r.until).put("mac", r.mac)
        .put("applied", r.applied).put("note", r.note)
        .put("ended", r.endedAt).put("reason", r.endReason)

    fun all(c: Context): List<Rec> {
        val raw = Store.get(c, KEY, "")
        if (raw.isEmpty()) return emptyList()
        val out = ArrayList<Rec>()
        // On bad JSON, keep whatever was read before the error
        try {
            val arr = JSONArray(raw)
            // optJSONObject gives null for entries that are not objects, so those are skipped
            // instead of ending the parse.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(from(it)) }
        } catch (e: Exception) { }
        return out
    }

    private fun save(c: Context, list: List<Rec>) {
        val arr = JSONArray()
        list.take(KEEP).forEach { arr.put(to(it)) }
        Store.put(c, KEY, arr.toString())
    }

    /** The first live record, if any. */
    fun current(c: Context): Rec? = all(c).firstOrNull { it.live }

    /**
     * Starts a new code; any record still live is ended as "replaced".
     */
    fun start(
        c: Context,
        ssid: String,
        minutes: Int,
        mac: String,
        applied: String,
        note: String,
    ): Rec {
        val closed = all(c).map {
            // Each live record gets its own now() call as its end time and is marked "replaced".
            if (it.live) it.copy(endedAt = now(), endReason = "replaced") else it
        }
        // The id is seconds times 1000 plus 0–999, so a start at 1,700,000,000 s gets an id from
        // 1,700,000,000,000 to 1,700,000,000,999; for the limit, 30 minutes gives until = now +
        // 1800, widened to Long before multiplying.
        val rec = Rec(
            id = now() * 1000 + rnd.nextInt(1000),
            code = newCode(),
            ssid = ssid,
            madeAt = now(),
            until = if (minutes > 0) now() + minutes * 60L else 0L,
            mac = mac,
            applied = applied,
            note = note,
            endedAt = 0L,
            endReason = "",
        )
        // Putting the new record first keeps the list newest-first, which current and save's
        // trimming both depend on.
        save(c, listOf(rec) + closed)
        return rec
    }

    fun update(c: Context, id: Long, applied: String, note: String) {
        // An id that matches nothing leaves the records unchanged, but the list is still written
        // back.
        save(c, all(c).map { if (it.id == id) it.copy(applied = applied, note = note) else it })
    }

    fun end(c: Context, id: Long, reason: String) {
        save(
            c, all(c).map {
                // Records that have already ended keep their first end time and reason; the code
                // is cleared so it no longer sits in storage.
                if (it.id == id && it.live) it.copy(code = "", endedAt = now(), endReason = reason)
                else it
            }
        )
    }

    /**
     * Wipes the codes of ended records, keeping the records themselves.
     */
    fun scrub(c: Context) {
        val list = all(c)
        // Skips the write when no ended record still holds a code.
        if (list.none { !it.live && it.code.isNotEmpty() }) return
        save(c, list.map { if (!it.live) it.copy(code = "") else it })
    }

    /** The live record whose time limit has passed, if any. */
    fun expired(c: Context): Rec? {
        val cur = current(c) ?: return null
        // A limit of 0 never expires, and the exact second of until already counts as expired.
        return if (cur.until > 0 && now() >= cur.until) cur else null
    }

    /**
     * For example "12345678" becomes "12 34 56 78"; any other length, including a wiped empty
     * code, is returned unchanged.
     */
    fun codeText(code: String): String =
        if (code.length == 8) "${code.substring(0, 2)} ${code.substring(2, 4)} " +
            "${code.substring(4, 6)} ${code.substring(6)}" else code

    fun stateText(r: Rec): String = when {
        // A live record shows its remaining time or the no-limit text; an ended one maps its
        // endReason, and unknown reasons fall to the generic closed text.
        r.live -> if (r.until > 0) Fmt.left(r.until) else "من غير مدة"
        r.endReason == "replaced" -> "اتبدل بكود جديد"
        r.endReason == "expired" -> "خلص وقته"
        r.endReason == "revoked" -> "اتلغى"
        r.endReason == "network_closed" -> "اتقفل لأن الشبكة اتقفلت"
        else -> "مقفول"
    }

    /**
     * Any value other than the three listed, including "pending", gives the not-yet-applied text.
     */
    fun appliedText(r: Rec): String = when (r.applied) {
        "done" -> "اتحط على الراوتر"
        "failed" -> "الراوتر رفضه"
        "manual" -> "اتولد — لسه بيتحط على الراوتر بإيدك"
        else -> "لسه ما اتحطش"
    }

}

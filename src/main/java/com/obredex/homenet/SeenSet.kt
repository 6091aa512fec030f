/*
 * Tracks which MAC addresses have been seen, using only maps passed in and returned. merge folds a
 * day's sightings into the previous snapshot, keeps the latest timestamp per MAC and trims to the
 * newest cap entries. isNew checks membership.
 */
package com.obredex.homenet

/**
 * مجموعة الأجهزة المرئية سابقًا لتمييز الأجهزة الجديدة.
 *
 * منطق بلا حالة: mac مفتاح، ووقت الرصد (ثانية Unix) قيمة،
 * مع حد أعلى لعدد الإدخالات المحفوظة.
 */
object SeenSet {

    /** الحد الأعلى الافتراضي للإدخالات. */
    const val CAP = 500

    /** هل mac غير موجود في المجموعة؟ */
    fun isNew(seen: Map<String, Long>, mac: String): Boolean = mac !in seen

    /**
     * يدمج دفعة اليوم في المجموعة ويُطبّق الحد.
     *
     * @param seen        حالة المجموعة الحالية (mac → وقت الرصد).
     * @param today       أجهزة اليوم، كل جهاز mac → وقت رصده.
     * @param cap         الحد الأعلى للإدخالات المحفوظة.
     * @return            لقطة جديدة من المجموعة بعد الدمج والقص.
     */
    fun merge(seen: Map<String, Long>, today: Map<String, Long>, cap: Int = CAP): Map<String, Long> {
        // The copy leaves the caller's seen map unchanged and keeps its insertion order.
        val merged = LinkedHashMap(seen)
        for ((mac, ts) in today) {
            val cur = merged[mac]
            // الإبقاء على الأحدث لكل جهاز
            if (cur == null || ts > cur) merged[mac] = ts
        }
        // Under the cap the merged order is returned as is; for example, seen {a:5} and today
        // {a:3,b:7} give {a:5,b:7}.
        if (merged.size <= cap) return merged

        // تجاوز الحد: رتّب بالأحدث أولاً وخذ أول cap فقط
        val newest = merged.entries
            .sortedByDescending { it.value }
            .take(cap)
        val out = LinkedHashMap<String, Long>()
        for (e in newest) out[e.key] = e.value
        return out
    }
}

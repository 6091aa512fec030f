/*
 * Maps a raw router read failure to one fixed Arabic sentence for the user, and builds a one-line
 * log entry from the same raw text. Both functions are stateless, so a caller can pass the same
 * string to each, in any order.
 */
package com.obredex.homenet

/**
 * Turns a raw router read failure into a plain-Arabic reason for the user.
 * The raw detail is meant for the log; the user-facing string stays Arabic.
 */
object ReadReason {

    // Checks are ordered: the more specific causes are matched before generic connection errors.
    fun arabic(raw: String): String {
        // Trimming makes whitespace-only input count as empty, and the fallback branch shows the
        // trimmed text.
        val s = raw.trim()
        if (s.isEmpty()) return "الراوتر ما رجّعش أي سبب — التفاصيل في السجل"
        // Lowercasing lets the English markers match in any case; it leaves the Arabic markers as
        // they are.
        val low = s.lowercase()
        return when {
            low.contains("no session token") ->
                "الراوتر فتح الصفحة من غير توكن جلسة — غالبًا فيه جلسة أدمن مفتوحة في متصفح، أو صفحته على مسار تاني."
            low.contains("no salt") ->
                "الراوتر ما رجّعش قيمة التشفير (salt) — يعني صفحة الدخول اللي وصلتنا مش صفحة الدخول بتاعته."
            low.contains("login refused") ->
                "الراوتر رفض الدخول ورجّع صفحة الدخول تاني — الباسورد مش زي اللي في الراوتر، أو فيه جلسة أدمن مفتوحة."
            low.contains("empty answer") ->
                "الراوتر قفل الرد من غير صفحة — الجلسة اتقفلت من مكان تاني أو الراوتر مشغول."
            // Both words must appear, so "gave up after 3 attempts" lands here and not in the
            // broader "connection" branch below.
            low.contains("مفيش رد من الراوتر") || (low.contains("after") && low.contains("attempts")) ->
                "مفيش رد خالص في الوقت المسموح — الراوتر شغال، فالأرجح جلسة أدمن مفتوحة أو صفحته على مسار تاني."
            // "connection" is broad, so a message such as "ssl connection reset" resolves here and
            // never reaches the ssl branch.
            low.contains("timeout") || low.contains("timed out") ||
                low.contains("failed to connect") || low.contains("econnrefused") ||
                low.contains("unreachable") || low.contains("connection") ->
                "التطبيق ما قدرش يفتح اتصال بالعنوان ده — الراوتر شغال، بس البورت أو المسار اللي بنجربه مش بيرد."
            low.contains("بيانات دخول") || low.contains("credentials") ->
                "بيانات دخول الراوتر مش محفوظة على الموبايل — من الإعدادات اضغط «اسحب بيانات الراوتر وحفظها»."
            low.contains("ssl") || low.contains("handshake") || low.contains("certificate") ->
                "اتصال التشفير بالراوتر ما اكتملش — جرّب نفس العنوان على http."
            else -> "السبب: " + s.take(120) + " (التفاصيل في السجل)"
        }
    }

    /**
     * Newlines become spaces so each entry stays on one line, for example "we_guest_read try=2
     * ok=false :: ...", and it is cut at 400 characters.
     */
    fun log(raw: String, attempt: Int, ok: Boolean): String =
        "we_guest_read try=" + attempt + " ok=" + ok + " :: " + raw.replace("\n", " ").take(400)
}

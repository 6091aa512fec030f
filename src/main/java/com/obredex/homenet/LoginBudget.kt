package com.obredex.homenet

/**
 * ميزانية محاولة الدخول: إجمالي 25 ثانية لكل المحاولات.
 *
 * الترتيب: الشبكة الخاصة (10./192.168./172.16.) راوتر محلي، فبنجرب http الأول.
 * غير كده https الأول.
 */
object LoginBudget {
    const val CONNECT_MS = 3000
    const val READ_MS = 6000
    const val TOTAL_MS = 25000L

    fun isPrivate(host: String): Boolean =
        host.startsWith("10.") || host.startsWith("192.168.") || host.startsWith("172.16.")

    fun schemes(host: String): List<String> =
        if (isPrivate(host)) listOf("http", "https") else listOf("https", "http")

    fun spent(startedAt: Long, now: Long): Boolean = now - startedAt >= TOTAL_MS

    fun left(startedAt: Long, now: Long): Long =
        (TOTAL_MS - (now - startedAt)).coerceAtLeast(0)

    fun exhausted(tried: Int, sec: Long = 25L) =
        "مفيش رد من الراوتر بعد $sec ثانية و$tried محاولة. الراوتر شغال (النت شغال)، فالأرجح جلسة أدمن مفتوحة في متصفح بتمنع الدخول، أو إن صفحة الراوتر بتفتح على مسار تاني."
}

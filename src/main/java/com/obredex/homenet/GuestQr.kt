/*
 * Builds and checks the WIFI: QR payload for the guest network. esc backslash-escapes reserved
 * characters, payload assembles the string, and codeIn pulls the password back out. checked first
 * demands an exact string match through verify, then compares the module matrices from Qr.encode
 * one cell at a time.
 */
package com.obredex.homenet

/** الـ payload الرسمي بتاع QR شبكة الضيوف. */
object GuestQr {
    /**
     * Backslashes are escaped first so the backslashes added for the other characters are not
     * doubled.
     */
    private fun esc(v: String): String =
        v.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace(":", "\\:")

    fun payload(ssid: String, code: String): String = "WIFI:T:WPA;S:${esc(ssid)};P:${esc(code)};;"

    /** الكود بصيغته الحرفية داخل الـQR. */
    fun literal(code: String): String = "P:${esc(code)};;"

    /** تطابق كامل بمقارنة حرفية مع الـpayload بتاعنا. */
    fun verify(text: String?, ssid: String, code: String): Boolean {
        // Codes under 8 characters are rejected, the WPA passphrase minimum.
        if (text == null || code.length < 8) return false
        return text == payload(ssid, code) && text.contains(literal(code))
    }

    /** استخراج الكود من نص الـQR. */
    fun codeIn(text: String?): String {
        if (text == null) return ""
        // Because esc escapes colons, an SSID built by payload cannot contain a bare "P:", so the
        // first hit is the password field.
        val i = text.indexOf("P:")
        if (i < 0) return ""
        val rest = text.substring(i + 2)
        // The field ends at the first ';' that esc did not escape.
        val end = Regex("^(?:[^\\\\;]|\\\\.)*;").find(rest)?.value?.length ?: return ""
        val raw = rest.substring(0, end - 1)
        // Undoes each of esc's escapes.
        return raw.replace("\\\\", "\\").replace("\\;", ";").replace("\\,", ",").replace("\\:", ":")
    }

    /** تطابق بت-بيت مع مصفوفة الـQR المرجعية. */
    fun checked(text: String?, ssid: String, code: String): Boolean {
        if (!verify(text, ssid, code)) return false
        // verify already rejected null, so text!! holds. A null matrix from either encode counts
        // as a mismatch.
        val a = Qr.encode(text!!) ?: return false
        val b = Qr.encode(payload(ssid, code)) ?: return false
        if (a.size != b.size) return false
        for (y in a.indices) for (x in a[y].indices) if (a[y][x] != b[y][x]) return false
        return true
    }
}

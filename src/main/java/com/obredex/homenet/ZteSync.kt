/*
 * Reads the list of devices from the home router and uploads it to the server as a snapshot.
 * attempt applies a one-minute cooldown, then creds fetches router credentials from the server if
 * none are stored locally. After that, a background thread holds the router lock while it logs in,
 * reads devices and radios, posts the JSON and logs out. Status messages go through say, which
 * stores them with a timestamp that lastText and lastAt read back.
 */
package com.obredex.homenet

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * المزامنة المحلية: يقرأ الأجهزة من الراوتر على شبكة البيت ويرفعها
 * كـ snapshot إلى /api/zte/snapshot. بيانات دخول الراوتر محفوظة على الموبايل.
 */
object ZteSync {

    @Volatile
    private var lastAttempt = 0L

    fun hasCreds(c: Context): Boolean =
        Store.getSecret(c, "zte_user").isNotEmpty() && Store.getSecret(c, "zte_pass").isNotEmpty()

    fun lastText(c: Context): String = Store.get(c, "zte_last", "")

    /**
     * The value is in epoch seconds because say stores currentTimeMillis divided by 1000. It falls
     * back to 0 if nothing is stored or the text does not parse.
     */
    fun lastAt(c: Context): Long = Store.get(c, "zte_last_at", "0").toLongOrNull() ?: 0

    /**
     * Saves the message before the callback runs, so lastText shows the latest result even if done
     * is null. The callback itself is sent to the main thread.
     */
    private fun say(c: Context, msg: String, done: ((String) -> Unit)?) {
        Store.put(c, "zte_last", msg)
        Store.put(c, "zte_last_at", (System.currentTimeMillis() / 1000).toString())
        Net.onMain { done?.invoke(msg) }
    }

    /** يضمن وجود بيانات دخول الراوتر محلياً: لو مش موجودة يجلبها من السيرفر. */
    private fun creds(c: Context, then: () -> Unit) {
        if (hasCreds(c)) { then(); return }
        Net.get(c, "/api/zte/credentials") { r ->
            if (r.ok) {
                val j = r.json()
                Store.putSecret(c, "zte_user", j.optString("user"))
                Store.putSecret(c, "zte_pass", j.optString("pass"))
                val hc = j.optJSONArray("host_candidates")
                val arr = mutableListOf<String>()
                if (hc != null) for (i in 0 until hc.length()) arr.add(hc.optString(i))
                // Host candidates are stored comma-joined, and only if the server sent at least
                // one.
                if (arr.isNotEmpty()) Store.put(c, "zte_hosts", arr.joinToString(","))
            }
            // then runs whether the request succeeded or not, so the caller has to check hasCreds
            // again.
            then()
        }
    }

    /**
     * يحاول مزامنة واحدة. done يأخذ رسالة الحالة (نجاح مع عدد الأجهزة، أو فشل مع السبب)،
     * أو نص فاضي لو المحاولة اتمنعت بالكولداون (دقيقة) من غير force.
     */
    fun attempt(c: Context, force: Boolean = false, done: ((String) -> Unit)? = null) {
        val now = System.currentTimeMillis()
        // For example, if lastAttempt is 100000 and now is 130000, the difference of 30000 is
        // below 60000, so done gets "" right away on the calling thread.
        if (!force && now - lastAttempt < 60_000) { done?.invoke(""); return }
        // The cooldown is set before the credentials are known, so an attempt that fails still
        // blocks retries for a minute unless force is used.
        lastAttempt = now
        creds(c) {
            if (!hasCreds(c)) {
                say(c, "فشل: بيانات الراوتر مش محفوظة على الموبايل ومش جات من السيرفر", done)
                return@creds
            }
            // Network work runs off the calling thread. The lock keeps this session from
            // overlapping other router access.
            Thread {
                ZteClient.withRouterLock {
                    val user = Store.getSecret(c, "zte_user")
                    val pass = Store.getSecret(c, "zte_pass")
                    val (s, err) = ZteClient.login(c, user, pass)
                    if (s == null) {
                        say(c, "فشل: مش قادر أوصل للراوتر ($err)", done); return@withRouterLock
                    }
                    try {
                        // فشل القراءة يتحول لنتيجة فاضية مع ملاحظة بالسبب
                        val read = try { ZteClient.devicesRead(s) }
                        catch (e: Exception) { ZteClient.DevRead(emptyList(), 0, "القراءة فشلت: ${e.message ?: ""}") }
                        val list = read.list
                        if (list.isEmpty()) {
                            // An empty list counts as a success only when read.ok is set. The
                            // exception fallback above always yields an empty list with a failure
                            // note.
                            val msg = if (read.ok)  // دخل وقرأ بس صفر أجهزة
                                "الراوتر رد بنجاح على ${s.host} بس مفيش أجهزة في الرد"
                            else
                                "فشل: مش قادر أقرا أجهزة من ${s.host}"
                            say(c, msg + " — " + read.note, done)
                            return@withRouterLock
                        }
                        // الراديوهات (ممكن تفشل بهدوء — لا تعطّل مزامنة الأجهزة)
                        val radiosTxt = try {
                            // A radio read that fails just leaves the radios field out of the
                            // snapshot.
                            ZteClient.radios(s).joinToString(" • ") { r -> "${r.band} ${if (r.on) "شغال" else "مقفول"}" }
                        } catch (e: Exception) { "" }
                        // شكل الـ snapshot المرفوع للسيرفر
                        val arr = JSONArray()
                        // Every device is sent as online because the list comes straight from the
                        // router's current read.
                        for (d in list) arr.put(JSONObject().put("mac", d.mac).put("name", d.name).put("ip", d.ip).put("online", true))
                        val body = JSONObject().put("devices", arr).put("wan_ip", "")
                        if (radiosTxt.isNotEmpty()) body.put("radios", radiosTxt)
                        Net.post(c, "/api/zte/snapshot", body) { r ->
                            say(c, if (r.ok) "نجح: ${Fmt.num(list.size)} جهاز من الراوتر (${s.host})"
                                   else "فشل: قرأت ${Fmt.num(list.size)} جهاز وفشل الرفع: ${r.err()}", done)
                        }
                    } finally {
                        // Logout errors are ignored so they cannot hide the result that was
                        // already reported.
                        try { ZteClient.logout(s) } catch (_: Exception) {}
                    }
                }
            }.start()
        }
    }
}

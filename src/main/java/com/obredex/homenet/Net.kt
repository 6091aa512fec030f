/*
 * Runs HTTP requests on a four-thread pool against the Store server address, using the Store token
 * as a bearer token, then posts each outcome to the main thread as a Res. get, post and delete
 * only fix the method and body passed to call. Errors of any kind arrive as a Res, never as an
 * exception.
 */
package com.obredex.homenet

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Background HTTP calls. All network runs on worker threads; callbacks are
 * posted to the UI thread. Server address and bearer token come from Store.
 */
object Net {
    private val pool = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())

    /**
     * ok is true only for 2xx codes. code is -1 when the request threw, and body then holds the
     * exception message.
     */
    data class Res(val ok: Boolean, val code: Int, val body: String) {
        fun json(): JSONObject = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
        // Prefers the JSON "error" field; when it is absent or the body is not JSON, falls back to
        // the first 180 characters of body.
        fun err(): String = try { json().optString("error", body.take(180)) } catch (_: Exception) { body.take(180) }
    }

    fun call(c: Context, method: String, path: String, body: String?, readMs: Int = 12000, cb: (Res) -> Unit) {
        val app = c.applicationContext
        pool.execute {
            val r = try {
                val conn = URL(Store.server(app) + path).openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.connectTimeout = 6000
                conn.readTimeout = readMs
                conn.setRequestProperty("Authorization", "Bearer " + Store.token(app))
                conn.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.write(body.toByteArray(Charsets.UTF_8))
                }
                val code = conn.responseCode
                // A non-2xx response with no error stream falls back to inputStream, which can
                // throw and end in the catch with code -1.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
                val txt = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                Res(code in 200..299, code, txt)
            } catch (e: Exception) {
                Res(false, -1, e.message ?: "network error")
            }
            // Posted in every case, success or failure, so callbacks may touch views.
            main.post { cb(r) }
        }
    }

    fun get(c: Context, path: String, readMs: Int = 12000, cb: (Res) -> Unit) {
        call(c, "GET", path, null, readMs, cb)
    }

    fun post(c: Context, path: String, json: JSONObject, readMs: Int = 12000, cb: (Res) -> Unit) {
        call(c, "POST", path, json.toString(), readMs, cb)
    }

    fun delete(c: Context, path: String, cb: (Res) -> Unit) {
        call(c, "DELETE", path, null, 12000, cb)
    }

    fun onMain(block: () -> Unit): Boolean = main.post { block() }
}

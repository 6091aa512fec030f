package com.obredex.homenet

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** Starts the stand-ins in stubs/ for a test (a fresh process on a free 127.0.0.1 port each call, or on [port]) and waits on the app's async work. */
object Stubs {
    const val TOKEN = "test-token"
    private val procs = mutableMapOf<Int, Process>()

    init { Runtime.getRuntime().addShutdownHook(Thread { procs.values.forEach { it.destroy() } }) }

    fun start(script: String, vararg args: String, port: Int = ServerSocket(0).use { it.localPort }): Int {
        val p = ProcessBuilder(listOf("python3", "stubs/$script", "--port", "$port") + args)
            .redirectErrorStream(true).redirectOutput(File("target/$script.$port.log")).start()
        procs[port] = p
        repeat(200) {
            try { Socket("127.0.0.1", port).close(); return port } catch (_: Exception) { Thread.sleep(50) }
        }
        error("$script did not start")
    }

    /** Stops the stand-in started on [port], as a power cut stops a router. */
    fun stop(port: Int) { procs.remove(port)?.run { destroy(); waitFor() } }

    /** The HomeNet server stand-in, saved as the app's server with its token; it sends [router] as the router's address. */
    fun homenet(app: Context, router: String = "127.0.0.1:8443"): String {
        val url = "http://127.0.0.1:" + start("homenet_server.py", "--token", TOKEN, "--router", router)
        Store.put(app, "server", url)
        Store.putSecret(app, "token", TOKEN)
        return url
    }

    /** The routers' web-admin stand-ins (main router and Ruijie), saved as the app's router settings and login; the phone on Wi-Fi. */
    fun router(app: Context): String {
        val host = "127.0.0.1:" + start("zte_router.py")
        val rj = "127.0.0.1:" + start("ruijie_router.py")
        Store.put(app, "zte_hosts", host); Store.put(app, "zte_public", host)
        Store.putSecret(app, "zte_user", "admin"); Store.putSecret(app, "zte_pass", "zte-admin")
        Store.put(app, "rj_host_negma", rj); Store.put(app, "rj_host_5g", rj)
        ZteClient.drop()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        return host
    }

    /** A view and all the views under it. */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** What the HomeNet stand-in at [url] answers now, read beside the app. */
    fun api(url: String, path: String): JSONObject {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + Stubs.TOKEN)
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** Runs the main looper until cond holds (background calls post their results there). */
    fun until(ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) error("timed out")
            Thread.sleep(20)
        }
    }
}

/*
 * The app's start under Robolectric (its host here): launches MainActivity, prints the visible
 * screen's text and saves a PNG of it. Run by the README's start command only.
 * -Dhomenet.server and -Dhomenet.token configure the app first (skipping SetupScreen).
 */
package com.obredex.homenet

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode makes drawing into the bitmap below produce real pixels for the saved PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The properties are written before the activity is built, so MainActivity finds them at
        // start; a missing property leaves the stored value as it is.
        System.getProperty("homenet.server")?.let { Store.put(app, "server", it) }
        System.getProperty("homenet.token")?.let { Store.putSecret(app, "token", it) }
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // homenet.waitMs sets how long the screen gets to load, 1500 ms by default.
        val wait = (System.getProperty("homenet.waitMs") ?: "1500").toLong()
        val end = System.currentTimeMillis() + wait
        // The main looper is idled every 50 ms until the deadline, so callbacks posted from worker
        // threads run and the screen fills in.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val root = act.window.decorView
        println("---- screen ----"); print(root); println("----------------")
        // A fixed 1080×2200 measure and layout, the same size as the bitmap, is done before
        // drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2200)
        val bmp = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // homenet.png sets the output file, target/screen.png by default.
        val out = File(System.getProperty("homenet.png") ?: "target/screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved " + out.absolutePath)
    }

    /**
     * Walks the tree depth first; a view that is not visible is skipped together with all its
     * children, and only non-blank TextView text is printed.
     */
    private fun print(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i))
    }
}

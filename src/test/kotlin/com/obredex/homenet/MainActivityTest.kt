/*
 * Checks which screen MainActivity opens first: the setup screen while no server is stored, and
 * the devices tab once a server address and a token are in Store. It also checks that the setup's
 * first text box takes plain text input.
 */
package com.obredex.homenet

import android.text.InputType
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnSetupUntilAServerIsSaved() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("الإعداد الأول", act.headerTitle.text.toString())
    }

    @Test
    fun setupsServerAddressIsTypedAsText() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val box = Stubs.views(act.content).filterIsInstance<EditText>().first()
        // Masking with TYPE_MASK_CLASS compares only the class bits, so variation and flag bits on
        // the box do not affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, box.inputType and InputType.TYPE_MASK_CLASS)
    }

    @Test
    fun startsOnTheFirstTabOnceConfigured() {
        val app = RuntimeEnvironment.getApplication()
        // The address is only stored; the header is read without waiting, so nothing has to answer
        // at it.
        Store.put(app, "server", "http://127.0.0.1:9/")
        Store.putSecret(app, "token", "t")
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("الأجهزة", act.headerTitle.text.toString())
    }
}

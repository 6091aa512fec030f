/*
 * Runs one login, device read and logout cycle, and reports back through two atomic holders that the
 * caller reads after invoke returns. If login fails, only loginErr is set and read is left
 * untouched. A failed read becomes an empty DevRead carrying a note, and logout errors are
 * ignored.
 */
package com.obredex.homenet

import android.content.Context
import java.util.concurrent.atomic.AtomicReference

internal class ZteHealthCheck(
    private val c: Context,
    private val loginErr: AtomicReference<String>,
    private val read: AtomicReference<ZteClient.DevRead>
) : () -> Unit {
  override fun invoke() {
    val (s, err) = ZteClient.session(c)
    if (s == null) {
      loginErr.set(err)
      return
    }
    read.set(
        try {
          ZteClient.devicesRead(s)
        } catch (e: Exception) {
          ZteClient.DevRead(emptyList(), 0, "القراءة فشلت: " + (e.message ?: ""))
        })
    try {
      ZteClient.logout(s)
    } catch (_: Exception) {}
  }
}

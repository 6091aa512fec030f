/*
 * Runs one login, device read and logout cycle, and reports back through two Ref holders that the
 * caller reads after invoke returns. If login fails, only loginErr is set and read is left
 * untouched. A failed read becomes an empty DevRead carrying a note, and logout errors are
 * ignored.
 */
package com.obredex.homenet

import android.content.Context
import kotlin.jvm.internal.Ref

internal class ZteHealthCheck(
    private val c: Context,
    private val loginErr: Ref.ObjectRef<String>,
    private val read: Ref.ObjectRef<ZteClient.DevRead>
) : () -> Unit {
  override fun invoke() {
    val (s, err) = ZteClient.session(c)
    if (s == null) {
      loginErr.element = err
      return
    }
    read.element =
        try {
          ZteClient.devicesRead(s)
        } catch (e: Exception) {
          ZteClient.DevRead(emptyList(), 0, "القراءة فشلت: " + (e.message ?: ""))
        }
    try {
      ZteClient.logout(s)
    } catch (_: Exception) {}
  }
}

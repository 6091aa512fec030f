/*
 * Runs one probe of the router over the local session and condenses it into a ZteClient.Probe.
 * After login, it splits the time left before deadline, an epoch-millisecond instant, between the
 * device read and the radio read, then logs out. A login failure, an empty device list and a
 * non-empty list each produce a different note.
 */
package com.obredex.homenet

import android.content.Context

internal class ProbeOnceAction(
    private val c: Context,
    private val deadline: Long
) : () -> ZteClient.Probe {
  override fun invoke(): ZteClient.Probe {
    val (sLocal, eLocal) = ZteClient.sessionLocal(c)
    return if (sLocal == null) {
      ZteClient.Probe(
          ok = false,
          host = "",
          devices = 0,
          radios = "",
          text = "مش قادر أدخل على الراوتر: " + eLocal,
          kind =
              if (
                  eLocal.contains("رفض الدخول") ||
                      eLocal.contains("login refused", true) ||
                      eLocal.contains("الباسورد")
              ) {
                "auth"
              } else {
                "failed"
              }
      )
    } else {
      // Keeps 6 s back for the radio read and clamps the rest to 4–45 s. With 20 s left this gives
      // 14000, with 5 s left it is raised to 4000, and with 60 s left it is capped at 45000.
      val devBudget = (deadline - System.currentTimeMillis() - ZteClient.RADIO_RESERVE_MS).coerceIn(4000L, ZteClient.DEV_BUDGET_MS)
      val read =
          try {
            ZteClient.devicesRead(sLocal, devBudget)
          } catch (e: Exception) {
            ZteClient.DevRead(emptyList(), 0, "القراءة فشلت: " + (e.message ?: ""))
          }
      val radioBudget = (deadline - System.currentTimeMillis()).coerceIn(0L, ZteClient.RADIO_RESERVE_MS)
      val radio =
          if (radioBudget < 1500) {
            "مش معروف (الوقت خلص)"
          } else {
            try {
              ZteClient.radioText(ZteClient.radios(sLocal, radioBudget))
            } catch (e: Exception) {
              "مش معروف"
            }
          }
      // This call is not wrapped, so an exception thrown by logout escapes invoke.
      ZteClient.logout(sLocal)
      if (read.list.isEmpty()) {
        // An empty list counts as a failure even though the router answered; the deadline only
        // chooses between the "failed" and "timeout" notes.
        val outOfTime = System.currentTimeMillis() >= deadline
        ZteClient.Probe(
            ok = false,
            host = sLocal.host,
            devices = 0,
            radios = radio,
            text =
                (if (!outOfTime) {
                  "الراوتر رد على " + sLocal.host + " بس مفيش أجهزة في الرد — "
                } else {
                  "الوقت خلص قبل ما القراءة تخلص — "
                }) +
                    read.note,
            kind = if (!outOfTime) "failed" else "timeout"
        )
      } else {
        ZteClient.Probe(
            ok = true,
            host = sLocal.host,
            devices = read.list.size,
            radios = radio,
            text = Fmt.num(read.list.size) + " جهاز على الراوتر • الواي فاي: " + radio,
            kind = "ok",
            at = System.currentTimeMillis()
        )
      }
    }
  }
}

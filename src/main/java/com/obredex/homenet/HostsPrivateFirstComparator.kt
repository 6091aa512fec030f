package com.obredex.homenet

import java.util.Comparator

class HostsPrivateFirstComparator : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val pa = if (a.startsWith("10.") || a.startsWith("192.168.")) 0 else 1
    val pb = if (b.startsWith("10.") || b.startsWith("192.168.")) 0 else 1
    return compareValues(pa, pb)
  }
}

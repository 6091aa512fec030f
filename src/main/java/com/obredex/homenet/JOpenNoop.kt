/*
 * A shared no-argument callback whose invoke does nothing at all.
 */
package com.obredex.homenet

object JOpenNoop : (() -> Unit) {
    override fun invoke() {}
  }
